package nxm.sys.test;

import nxm.sys.lib.FileName;
import nxm.sys.lib.IOResource;
import nxm.sys.lib.Shell;

@LIBNXM
public class DatLocator {
    /*
     * Uses a low level approach to work:
     * - getting references to our dat directories and
     * - determine if resources are available
     */

    private static final String DAT_SYS_DIR = "nxm.sys.dat";
    private static final String DAT_TEST_DIR = "nxm.sys.test.dat";
    private static final String DAT_DIR_DOT;
    private static final String DAT_DIR_SLASH;
    /**
     * These values are computed once at class load, so directories that appear later are not seen.
     */
    private static final boolean SYS_DAT_FULL;
    private static final boolean SYS_TEST_DAT_EXISTS;

    static {
        // Pre-initialisation
        FileName dirSysDatName = new FileName(DAT_SYS_DIR);
        FileName dirSysTestDatName = new FileName(DAT_TEST_DIR);

        // Sanity checks
        // Special care has to be put in using low level IO operations
        IOResource dirSysDatRes = IOResource.getInstance(Shell.getMidasContext(),
                0, dirSysDatName.getPath() + "dat/apenny.prm", 0, null);

        IOResource dirSysTestDatRes = IOResource.getInstance(Shell.getMidasContext(),
                0, dirSysTestDatName.getPath() + "dat/apenny.prm", 0, null);

        // initialise values
        SYS_DAT_FULL = dirSysDatRes.exists();
        SYS_TEST_DAT_EXISTS = dirSysTestDatRes.exists();

        // final initialisations
        // Order important: if nxm.sys.dat exists it takes precedence
        DAT_DIR_DOT = SYS_DAT_FULL
                ? DAT_SYS_DIR
                : SYS_TEST_DAT_EXISTS
                        ? DAT_TEST_DIR
                        : "";

        // This is the slash form of the chosen directory for path lookups; for example,
        // nxm.sys.dat becomes nxm/sys/dat.
        DAT_DIR_SLASH = DAT_DIR_DOT.replace(".", "/");
    }

    private DatLocator() {
        // hide public constructor for utility class
    }

    public static boolean sysDatFull() {
        return SYS_DAT_FULL;
    }

    public static boolean sysTestDatExists() {
        return SYS_TEST_DAT_EXISTS;
    }

    public static String getDatDirLocation() {
        return DAT_DIR_DOT;
    }

    public static String getDatDirSlashLocation() {
        return DAT_DIR_SLASH;
    }
}
