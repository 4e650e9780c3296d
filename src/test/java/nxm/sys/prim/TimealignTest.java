/*
 * Builds input files whose TC_OFF/TC_TIME keyword pairs put a later element off the regular time
 * line, runs TIMEALIGN, and checks the output. A gap is filled, a step back in time drops
 * elements, and frames are aligned on their frame delta. TC_OFF is a byte offset, so it becomes an
 * element or frame index through the element size.
 */
package nxm.sys.prim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.ShellRun;

/** TIMEALIGN: a file whose time line has a gap comes out on a regular time grid, padded. */
class TimealignTest {
  @TempDir
  Path dir;

  @Test
  void padsTheGapOfTheTimeLine() {
    ShellRun sh = new ShellRun();
    String in = dir.resolve("in").toString();
    DataFile df = new DataFile(sh.shell.M, in, "1000", "SF", 2);
    df.open();
    df.setDelta(1);
    df.setTimeCode(1000);
    df.write(new Data(new float[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}));
    // Element 5 (byte 20) comes 8 seconds after element 0, not 5: a gap of 3 elements.
    df.keywords.add("TC_OFF", 0.0);
    df.keywords.add("TC_TIME", 1000.0);
    df.keywords.add("TC_OFF", 20.0);
    df.keywords.add("TC_TIME", 1008.0);
    df.close();

    String out = sh.run("TIMEALIGN IN=" + in + " OUT=" + dir.resolve("out") + " PAD=1");
    // PAD=1 is reported as unsupported, so the three missing elements come out as 0.
    assertTrue(out.contains("INFO: PAD keyword not supported yet - pad is 0"), out);
    DataFile ho = new DataFile(sh.shell.M, dir.resolve("out").toString());
    ho.open();
    Data d = ho.getDataBuffer((int)ho.getSize());
    ho.read(d);
    assertArrayEquals(new double[] {1, 2, 3, 4, 5, 0, 0, 0, 6, 7, 8, 9, 10}, d.castD(true));
    // The output is on a regular grid, so no TC_OFF keywords are carried over.
    assertNull(ho.keywords.get("TC_OFF"));
    assertEquals(1.0, ho.getDelta());
    ho.close();
  }

  @Test
  void dropsTheElementsBackInTimeAtTheLastEntry() {
    ShellRun sh = new ShellRun();
    String in = dir.resolve("in").toString();
    // COEF=(1,1) gives 1+x, so the ten SL values are 1 to 10; SL takes 4 bytes an element, so byte
    // 20 is element 5.
    sh.run("POLYEVAL OUT=" + in + " COEF=(1,1) NDATA=10 FORMAT=SL");
    DataFile df = new DataFile(sh.shell.M, in, "", "", 3);
    df.open();
    // Element 5 (byte 20) comes 3 seconds after element 0, not 5: elements 5 and 6 go back in time.
    df.keywords.add("TC_OFF", 0.0);
    df.keywords.add("TC_TIME", 1000.0);
    df.keywords.add("TC_OFF", 20.0);
    df.keywords.add("TC_TIME", 1003.0);
    df.close();

    sh.run("TIMEALIGN IN=" + in + " OUT=" + dir.resolve("out"));
    DataFile ho = new DataFile(sh.shell.M, dir.resolve("out").toString());
    ho.open();
    Data d = ho.getDataBuffer((int)ho.getSize());
    ho.read(d);
    ho.close();
    // Elements 0..4 cover 1000..1004; elements 5 and 6 would fall at 1003 and 1004, which are
    // already covered, so they are dropped and output resumes with element 7 (value 8) at 1005.
    assertArrayEquals(new double[] {1, 2, 3, 4, 5, 8, 9, 10}, d.castD(true));
  }

  @Test
  void alignsFramesOnTheFrameDelta() {
    ShellRun sh = new ShellRun();
    String in = dir.resolve("fr").toString();
    DataFile df = new DataFile(sh.shell.M, in, "2000", "SF", 2);
    df.open();
    df.setSubSize(2);
    df.setXDelta(0.01);
    df.setYDelta(0.5);
    df.setTimeCode(1000);
    // Twenty SF values with a subsize of 2 make 10 frames of 8 bytes each, so byte 16 starts frame
    // 2.
    df.write(new Data(new float[20]));
    // Frame 2 (byte 16) comes one second late: two frames of 0.5 s are missing.
    df.keywords.add("TC_OFF", 0.0);
    df.keywords.add("TC_TIME", 1000.0);
    df.keywords.add("TC_OFF", 16.0);
    df.keywords.add("TC_TIME", 1002.0);
    df.close();

    sh.run("TIMEALIGN IN=" + in + " OUT=" + dir.resolve("og"));
    DataFile ho = new DataFile(sh.shell.M, dir.resolve("og").toString());
    ho.open();
    // Ten frames plus two padding frames give 12.
    assertEquals(12, ho.getSize());
    ho.close();
  }
}
