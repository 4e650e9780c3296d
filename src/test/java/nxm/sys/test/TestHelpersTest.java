/*
 * Exercises the helpers of the test package one at a time: the dat folder names and a DataFile
 * subclass, a type 6000 file built from subrecord definitions, the printout of TestBaseFile
 * captured from System.out, and the control heights that GTestUtil derives from font metrics.
 */
package nxm.sys.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.test.TestDataFileCreator.SubRecord;

/** The helpers of the test package: the data locator, the 6000 file creator and TestBaseFile. */
class TestHelpersTest {
  @TempDir
  Path dir;

  @Test
  void findsTheDataFolderAndSubclassesDataFile() {
    assertEquals("nxm.sys.test.dat", DatLocator.getDatDirLocation());
    assertEquals("nxm/sys/test/dat", DatLocator.getDatDirSlashLocation());
    // apenny.prm in the dat folder opens through the subclass and holds ten elements.
    ChildDataFile c = new ChildDataFile(new Midas(), "nxm.sys.test.dat.apenny.prm", "1000", "S#", 1, "x");
    assertTrue(c.open());
    assertEquals(10, c.getSize());
    c.close();
  }

  @Test
  void creates6000FilesThatReadBack() {
    Midas M = new Midas();
    String name = dir.resolve("six.tmp").toString();
    // Builds two records with subrecords POS (three VD values) and TAG; each SubRecord takes one
    // Data per record, so record 1 of POS is (4,5,6).
    TestDataFileCreator.create6000File(M, name, 2,
        new SubRecord("POS", "VD", 3, new Data(new double[] {1, 2, 3}), new Data(new double[] {4, 5, 6})),
        new SubRecord("TAG", "2A", 1, new Data("2A", 1), new Data("2A", 1)));
    DataFile df = new DataFile(M, name);
    df.open();
    assertEquals(6000, df.getType());
    assertEquals(2, df.getSize());
    int pos = df.findRec("POS");
    // A VD subrecord reads back with record format SD and a SIZE of 3.
    assertEquals("SD", df.getRecFormat(pos));
    assertEquals(3, df.getRecordDefs().getTable("POS").getL("SIZE"));
    assertEquals("(4.0,5.0,6.0)", df.getData(1, "POS").toString());
    df.close();
  }

  @Test
  void testBaseFilePrintsAFilesSizeHeaderAndElements() throws Exception {
    String name = dir.resolve("p.tmp").toString();
    DataFile df = new DataFile(new Midas(), name, "1000", "SD", 2);
    df.open();
    df.write(new Data(new double[] {7, 8, 9}));
    df.close();
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // System.out is swapped for a buffer, and restored in finally, so the printout can be
    // searched.
    System.setOut(new PrintStream(out, true));
    try {
      TestBaseFile.main(new String[] {name, "2"});
    } finally {
      System.setOut(old);
    }
    String s = out.toString();
    assertTrue(s.contains("--- File size = 536.0"), s);
    assertTrue(s.contains("File Type          :  1000"), s);
    // The second argument limits the printout to two elements: 7.0 and 8.0 appear, but 9.0 does
    // not.
    assertTrue(s.matches("(?s).*\\n7\\.0 +8\\.0\\n.*") && !s.contains("9.0"), s);
  }

  @Test
  void measuresControlHeightsFromTheFont() {
    int th = GTestUtil.getFontHeight("Monospaced");
    int ta = GTestUtil.getFontAscent("Monospaced");
    // Each expected height is built from the same Monospaced height and ascent, so the checks hold
    // for whatever font the platform supplies; SLIDER yields -1.
    assertEquals(4 + th + ta + 4 - 1, GTestUtil.getGControlHeight("label", 1, 1, false));
    assertEquals(3 * th + ta, GTestUtil.getGControlHeight("TEXT", 3, 9, true));
    assertEquals(4 + (th + 5 - 1) * 2, GTestUtil.getGControlHeight("Menu", 2, 1, false));
    assertEquals(-1, GTestUtil.getGControlHeight("SLIDER", 1, 0, false));
  }
}
