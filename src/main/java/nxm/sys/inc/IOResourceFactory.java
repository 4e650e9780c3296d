package nxm.sys.inc;

import nxm.sys.lib.IOResource;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Table;

/**
 * Makes the IOResource for a URL of one kind, such as "classpath:".
 */
public interface IOResourceFactory {
  /**
   * Gets the resource for a URL.
   * @param M the context
   * @param type the file type
   * @param url the URL
   * @param dir the direction (input, output or both)
   * @param quals the qualifiers, may be null
   * @return the resource
   */
  IOResource getResourceFor(Midas M, int type, String url, int dir, Table quals);
}
