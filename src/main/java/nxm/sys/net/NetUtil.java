/*
 * Resolves a host name or address, or the local host, and returns its canonical name, falling back
 * to the string given.
 */
package nxm.sys.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network look-ups.
 */
public class NetUtil {
  private NetUtil() {
  }

  /**
   * @param host a host name or address; null or "" for this machine
   * @return the fully qualified name of the host, or the name as given when it can't be found
   */
  public static String getFQDN(String host) {
    try {
      InetAddress addr = (host == null || host.isEmpty()) ? InetAddress.getLocalHost()
          : InetAddress.getByName(host);
      return addr.getCanonicalHostName();
    } catch (UnknownHostException e) {
      // Returns the argument unchanged, so a null or empty host whose look-up fails gives back
      // null or empty.
      return host;
    }
  }
}
