package nxm.sys.inc;

/**
 * An object that is a link in a chain of objects.
 */
public interface Chainable {
  /** @return the next link, or null at the end */
  Object getNextLink();

  /** @return the previous link, or null at the start */
  Object getPrevLink();
}
