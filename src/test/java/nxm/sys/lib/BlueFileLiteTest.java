/*
 * Writes small BLUE files with DataFile into a temp directory and reads them back through
 * DataFileHeader and BlueFileLite, checking that header fields, keywords and status text match
 * what was written.
 */
package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BlueFileLite reads the header and keywords that DataFile writes. */
class BlueFileLiteTest {
  @TempDir
  Path dir;

  @Test
  void readsTheHeaderAndKeywordsADataFileWrote() {
    String name = dir.resolve("f.tmp").toString();
    // Type 2000 with format CF and 2 frames. The subsize and axis values set below must come out
    // of the header unchanged.
    DataFile df = new DataFile(new Midas(), name, "2000", "CF", 2);
    df.open();
    df.setSubSize(3);
    df.setXStart(10);
    df.setXDelta(0.25);
    df.setYDelta(2);
    df.setTimeCode(1.5e9);
    df.keywords.put("NAME", "frames");
    df.keywords.put("GAIN", 3.5);
    df.write(df.getDataBuffer(2));
    df.close();

    DataFileHeader h = new DataFileHeader(df);
    assertTrue(h.isAbleToParseHeader());
    assertEquals(2000, h.getType());
    assertEquals("CF", h.getFormat());
    assertEquals(3, h.getFrameSize());
    // 2 frames of 3 elements at 8 bytes each give 48.
    assertEquals(2 * 3 * 8.0, h.getDataSize());
    assertEquals(10.0, h.getXStart());
    assertEquals(0.25, h.getXDelta());
    assertEquals(2.0, h.getYDelta());
    assertEquals(1.5e9, h.getTimeCode());
    Table t = h.getHeaderAndKeywordsAsTable();
    // Keywords come back under EXTENDED and header fields under HEADER, each value keeping its
    // String or Double type.
    assertEquals("frames", t.get("EXTENDED.NAME"));
    assertEquals(3.5, t.get("EXTENDED.GAIN"));
    assertEquals("CF", t.get("HEADER.FORMAT"));
    assertEquals(2000, h.getHeaderAndKeywordsAsTableCS().getTable("FileHeader").get("Type"));
  }

  @Test
  void statusCountsElementsNotBytes() {
    String name = dir.resolve("s.tmp").toString();
    DataFile df = new DataFile(new Midas(), name, "1000", "SL", 2);
    df.open();
    df.write(new Data(new int[] {1, 2, 3, 4, 5, 6}));
    df.close();
    // Six SL values are reported as 6 elements, written as a double, not as their byte count.
    String s = new BlueFileLite(name).getStatus();
    assertTrue(s.contains("Number of Elements :  6.0\n"), s);
  }
}
