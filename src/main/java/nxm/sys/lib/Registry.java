/*
 * Keeps one process-wide concurrent map of message handlers by name, which every thread shares.
 */
package nxm.sys.lib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the shell.
 */
public class Registry {
  /** The message handlers, by name. */
  public static final Map<String,Object> handlers = new ConcurrentHashMap<>();

  private Registry() {
  }
}
