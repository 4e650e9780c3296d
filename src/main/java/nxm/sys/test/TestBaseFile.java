package nxm.sys.test;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Shell;

/************************************************************************
**  A quick and dirty class to test the BaseFile class.
**
**  @see nxm.sys.lib.BaseFile
**
************************************************************************/
@LIBNXM
public class TestBaseFile {
    /**@deprecated Instances not used; static methods only defined.
     */
    @Deprecated
    public TestBaseFile() {
    }
    /************************************************************************
    **  Opens the given file and prints its size, its header and its first
    **  data elements.
    **
    **  @param args Command line arguments; args[0] = formatted data file,
    **              args[1] = optional number of elements to display
    **
    ************************************************************************/
    public static void main(String[] args) {
        // With no arguments only the usage text is printed, and no file is opened.
        if (args.length < 1) {
            System.out.println("Usage: java -cp=$NMROOT " +
                    TestBaseFile.class.getName() +
                    " <filename> [num bytes to display; DEF=10]");
            return;
        } // if not enough args
        String filename = args[0];
        System.out.println("--- Test input filename = '" + filename + "'");
        Shell.setPriv(2);
        BaseFile bf = new BaseFile(null, filename);
        bf.open();
        System.out.println("--- File size = " + bf.getSize());
        System.out.println("--- Headers ---");
        System.out.println(bf.listHeader());
        int numElements = 10;
        if (args.length > 1) {
            // A non-numeric second argument throws NumberFormatException before anything is
            // listed. Without that argument, the first 10 elements are shown.
            numElements = Integer.parseInt(args[1]);
        } // if num elements to show
        System.out.println("--- Data elements (first " + numElements + ") ---");
        System.out.println(bf.listElements(0, numElements, null, 0));
        bf.close();
    } // main
} // TestBaseFile
