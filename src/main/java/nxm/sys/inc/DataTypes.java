package nxm.sys.inc;

/**
 * Data type declarations shared by the classes that implement it.
 */
public interface DataTypes {
}
