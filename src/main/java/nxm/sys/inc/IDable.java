package nxm.sys.inc;

/**
 * An object with an identifier.
 */
public interface IDable {
  /** @return the identifier */
  Object getID();
}
