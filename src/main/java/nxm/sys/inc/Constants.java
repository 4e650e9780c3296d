package nxm.sys.inc;

/**
 * System constants shared by the classes that implement it.
 */
public interface Constants {
}
