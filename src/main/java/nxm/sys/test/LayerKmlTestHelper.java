package nxm.sys.test;

import java.io.File;
import java.io.IOException;

import nxm.sys.lib.FileUtil;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Time;

/**
 * Helper class for Kml <-> Class (e.g ShpFile) parallel .java testing. to
 * manually change the kml file position while it is being read we need a thread
 *
 */
public class LayerKmlTestHelper {
    /**
     * volatile, so the swapping thread sees setRunning(false) made from another thread.
     */
    private volatile static boolean isRunning = false;
    private static String baseDir = "";
    private static long swapCount = 0;

    private static String mainFile = ""; // file associated with layer
    private static String newFile = "";  // source of changes in test
    private static String origFile = ""; // unchanged original

    private static File fileOrig = null;
    private static File fileNew = null;
    private static File fileMain = null;

    static {
        // When running from a jar the files live in the WRITE aux path with a test_ prefix;
        // otherwise they live in the source tree.
        if (Shell.isRunningFromJarFile()) {
            baseDir = Shell.getAuxPath("WRITE");
            mainFile = baseDir + "test_kmlTest.kml";
            newFile = baseDir + "test_kmlTestLeft.kml";
            origFile = baseDir + "test_kmlTestRight.kml";
        } else {
            baseDir = Shell.getNmRoot() + "nxm/sys/test/";
            mainFile = baseDir + "kmlTest.kml";
            newFile = baseDir + "kmlTestLeft.kml";
            origFile = baseDir + "kmlTestRight.kml";
        }
        fileOrig = new File(origFile);
        fileNew = new File(newFile);
        fileMain = new File(mainFile);
    }

    @Deprecated
    public LayerKmlTestHelper() {
        // all members are static; no instance is needed
    }

    private static Thread getThread() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRunning) {
                    // Even counts copy the original over the main file and odd counts copy the new
                    // one, so the main file alternates each cycle.
                    if (swapCount % 2 == 0) {
                        swapFile(fileOrig, fileMain);
                    } else {
                        swapFile(fileNew, fileMain);
                    }
                    // Waits 50 × 0.1 s = 5 s between swaps but checks isRunning every 0.1 s, so a
                    // stop is noticed quickly and the original is restored.
                    for (int count = 0; isRunning && count < 50; count++) {
                        Time.sleep(0.1);
                    }
                    swapCount++;
                }
                // once complete reset the file to the original one
                close();
            }
        });
        return t;
    }

    /**  Starts swapping "orig" and "new" kml files */
    public static void startSwapping() {
        // A second call while swapping is running starts no extra thread.
        if (isRunning) {
            return;
        }
        isRunning = true;
        Thread t = getThread();
        t.start();
    }

    private static void swapFile(File src, File dst) {
        try {
            FileUtil.copy(src, dst);
        } catch (IOException e) {
            // Copy failures are printed and ignored, and the swapping loop keeps going.
            e.printStackTrace();
        }
    }

    public static void close() {
        swapFile(fileOrig, fileMain);
    }

    public static void setRunning(boolean isRunning) {
        LayerKmlTestHelper.isRunning = isRunning;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    /** Call this at the end of the setupBeforeClass method for layertest */
    public static void setupLayerKmlTest() {
        // Reset the main kml file to the original one
        swapFile(fileOrig, fileMain);
    }
}
