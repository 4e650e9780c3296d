package nxm.sys.test;

import java.net.URL;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileUtil;
import nxm.sys.lib.Midas;
import nxm.sys.lib.NeXtMidas;

/**
 * A class that provides common method(s) for creating
 * NXM/sys DataFiles for writting test input files and
 * writting objects that use a DataFiles for storage.
 */
@LIBNXM
public class TestDataFileCreator {
    /**
     * Private constructor for static class.
     */
    private TestDataFileCreator() {}

    /** flag set when the NXM/sys dat directory is found instead of NXM/sys/test/dat */
    static protected boolean sysDatFull = false;
    private static final String DAT_SYS_DIR = "nxm.sys.dat";
    private static final String DAT_TEST_DIR = "nxm.sys.test.dat";
    private static final String DAT_SYS_DIR_SLASH = "nxm.sys.dat".replace(".", "/");
    private static final String DAT_TEST_DIR_SLASH = "nxm.sys.test.dat".replace(".", "/");
    static protected String datDir;
    static protected String datDirSlash;
    static protected String urlSysTest;
    static protected String urlDat;
    static {
        ClassLoader loader = NeXtMidas.class.getClassLoader();
        // Locate the dat directory through a known resource in either location
        URL urlSysDat = loader.getResource(DAT_SYS_DIR_SLASH + "/" + "apenny.prm");
        // One of the two lookups must find apenny.prm. If neither does, urlSysTestDat is null and
        // class initialization fails.
        URL urlSysTestDat = loader.getResource(DAT_TEST_DIR_SLASH + "/" + "apenny.prm");
        if (urlSysDat != null) {
            sysDatFull = true;
            // Removing the file name leaves the directory URL with its trailing slash, and
            // create6000File appends "test6000.prm" to it.
            urlDat = FileUtil.changePathSeparator(urlSysDat.toString(), "/").replace("apenny.prm", "");
        } else {
            sysDatFull = false;
            urlDat = FileUtil.changePathSeparator(urlSysTestDat.toString(), "/").replace("apenny.prm", "");
        }
        URL sysTestURL = loader.getResource("nxm/sys/test/cone5000.csv");
        if (sysTestURL != null) {
            urlSysTest = FileUtil.changePathSeparator(sysTestURL.toString(), "/").replace("cone5000.csv", "");
        } else {
            // Without cone5000.csv the test directory is derived from urlDat: ".../nxm/sys/dat/"
            // becomes ".../nxm/sys/test/", and ".../nxm/sys/test/dat/" also becomes
            // ".../nxm/sys/test/". String.replace changes every "dat/" occurrence in the URL.
            urlSysTest = (sysDatFull) ? urlDat.replace("dat/", "test/") : urlDat.replace("dat/", "");
        }
        datDir = (sysDatFull) ? DAT_SYS_DIR : DAT_TEST_DIR;
        datDirSlash = (sysDatFull) ? DAT_SYS_DIR_SLASH : DAT_TEST_DIR_SLASH;
    } // static

    /** SubRecord help tag class */
    public static class SubRecord {
        String name;
        String fmt;
        int nelts;
        Data[] values;
        /** SubRecord constructor */
        public SubRecord(String name, String format, int numElements, Data... vals) {
            this.name = name;
            this.fmt = format;
            this.nelts = numElements;
            this.values = vals;
        } // <init>
    } // sub class SubRecord

    /**
     * Create a NXM/sys DataFile format 6000 files with given sub-records and data.
     * This method uses the 'test6000.prm' file in the dat directory at 'urlDat'
     * as the template for the file being created.
     * @param midas midas context for loading files
     * @param name file name for being created file
     * @param numRows - number data rows to be created
     * @param records - sub-records to add to the file
     */
    public static void create6000File(Midas midas, String name, int numRows, SubRecord... records) {
        DataFile example6000 = new DataFile(midas, urlDat + "test6000.prm");
        example6000.open();

        DataFile mult_elts_6000 = new DataFile(midas, name, example6000, 2); // open for output
        String subRecString = "(";
        for (SubRecord sr: records) {
            subRecString += sr.name + "|" + sr.fmt + ",";
        }
        // This drops the trailing comma and closes the list, giving "(NAME1|fmt1,NAME2|fmt2)".
        // With no records the result is ")".
        subRecString = subRecString.substring(0, subRecString.length()-1) + ")";
        mult_elts_6000.open();
        mult_elts_6000.setSubRecords(subRecString);

        for (int off = 0; off < numRows; off++) {
            for ( SubRecord sr : records ) {
                // Rows past the end of a record's values are left unset, so a record may hold
                // fewer values than numRows.
                if ( off < sr.values.length ) {
                    mult_elts_6000.setData(off, sr.name, sr.values[off]);
                }
            }
        } // end forLoop of rows of data created
        for ( SubRecord sr : records) {
            if ( sr.nelts > 1 ) {
                // Case of multi-elements is numerical not String based
                if ( sr.nelts == Data.getSPA(sr.fmt.charAt(0)) ) {
                    int recIdx = mult_elts_6000.findRec(sr.name);
                    String newFormat = "S" + sr.fmt.charAt(1);
                    mult_elts_6000.setRecFormat(recIdx, newFormat);
                    // setRecElements() after setRecFormat()
                    mult_elts_6000.setRecElements(recIdx, sr.nelts);
                } else {
                    midas.warning("SubRecord " + sr.name + " is not valid for multi-element as number elements (" + sr.nelts + ")" +
                            " does not match SPA of format " + sr.fmt);
                }
            }
        }
        // The output file is closed before the template it was built from.
        mult_elts_6000.close();
        example6000.close();
    } //create6000File()

    /**
     * See general create6000File() for details.
     * @param name name of being created DataFile
     * @param numRows number of rows data to create for sub-records, which all must be aligned evenly
     * @param rec1 first sub-record
     * @param rec2 second sub-record
     * @param rec3 third sub-record
     * @param rec4 fourth sub-record
     */
    public static void create6000File(Midas midas, String name, int numRows, SubRecord rec1, SubRecord rec2, SubRecord rec3, SubRecord rec4) {
        SubRecord[] srs = {rec1, rec2, rec3, rec4};
        // The four records are passed on as one array to the varargs overload, which reads each
        // record's fields.
        create6000File(midas, name, numRows, srs);
    } // create6000File() varArgs
} // class TestDataFileCreator
