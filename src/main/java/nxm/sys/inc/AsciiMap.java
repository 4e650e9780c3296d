package nxm.sys.inc;

/**
 * ASCII character declarations shared by the classes that implement it.
 */
public interface AsciiMap {
}
