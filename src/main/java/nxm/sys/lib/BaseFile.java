package nxm.sys.lib;

/**
 * A file a command reads or writes.
 */
public class BaseFile {
  /** The context. */
  protected Midas M;
  /** The file name. */
  protected FileName fn;
  /** Where the file's bytes are. */
  protected IOResource res;
  /** True while the file is open. */
  protected boolean isOpen;

  /**
   * @param ref the command or context that uses the file; null for the shell's context
   * @param name the file name, a String or FileName
   */
  public BaseFile(Object ref, Object name) {
    if (ref instanceof Command) M = ((Command)ref).M;
    else if (ref instanceof Midas) M = (Midas)ref;
    else M = Shell.getMidasContext();
    fn = (name instanceof FileName) ? (FileName)name : new FileName(String.valueOf(name));
    res = IOResource.getInstance(M, 0, fn.toString(), 0, null);
  }

  /** @return true if the file exists */
  public boolean exists() {
    return res.exists();
  }

  /** @return true if the file is open */
  public boolean isOpen() {
    return isOpen;
  }

  /** @return the file name */
  public FileName getFileName() {
    return fn;
  }

  /** Closes the file. */
  public void close() {
    isOpen = false;
  }
}
