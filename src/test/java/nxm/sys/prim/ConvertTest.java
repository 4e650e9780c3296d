/*
 * Tests the CONVERT modes that turn text and tables into data files, or rewrite a data file's byte
 * order, element format or header kind. Each result is checked by reopening the file. records
 * prints every row of a record file, one per line, and values reads a whole file as doubles, so
 * most checks compare against the ramp 0 to 9 made by POLYEVAL. The raw byte checks read the .tmp
 * name that files get on disk when they are named without an extension.
 */
package nxm.sys.prim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.ShellRun;
import nxm.sys.lib.Table;

/** CONVERT: text and tables to data files, byte order, element type and header colour. */
class ConvertTest {
  @TempDir
  Path dir;

  private String f(String name) {
    return dir.resolve(name).toString();
  }

  private DataFile open(ShellRun sh, String name) {
    DataFile df = new DataFile(sh.shell.M, f(name));
    df.open();
    return df;
  }

  /** @return the records of a record file, as text */
  private String records(ShellRun sh, String name) {
    DataFile df = open(sh, name);
    StringBuilder sb = new StringBuilder();
    Table row = new Table();
    while (df.readDataTable(row) > 0) sb.append(row).append('\n');
    df.close();
    return sb.toString();
  }

  /** @return the values of a file, read as doubles */
  private double[] values(ShellRun sh, String name) {
    DataFile df = open(sh, name);
    // The buffer is sized from getSize, and the SD format makes read give every element as a
    // double.
    Data d = new Data("SD", (int)df.getSize());
    df.read(d);
    df.close();
    return d.castD(true);
  }

  @Test
  void convertsTextAndTablesToDataFiles() throws Exception {
    ShellRun sh = new ShellRun();
    Files.writeString(dir.resolve("cols.txt"), "head\na  1  2.5\nbb 2  3.5\n");
    // SKIP=1 drops the head line. FORM gives a type and width for each field, and the fields are
    // named TR01, TR02 and so on in order.
    sh.run("CONVERT T2B IN=" + f("cols") + " OUT=" + f("c") + " FORM=A3|L3|D4 SKIP=1");
    assertEquals("{TR01=a,TR02=1.0,TR03=2.5}\n{TR01=bb,TR02=2.0,TR03=3.5}\n", records(sh, "c"));
    Files.writeString(dir.resolve("words.txt"), "1   2.5\n2 3.5\n");
    // /PARSE splits on spaces instead of widths, and /MULTISP treats a run of spaces as one
    // separator. X2 adds no field, so only TR01 and TR02 appear.
    sh.run("CONVERT T2B IN=" + f("words") + " OUT=" + f("w") + " FORM=L|X2|D /PARSE /MULTISP");
    assertEquals("{TR01=1.0,TR02=2.5}\n{TR01=2.0,TR02=3.5}\n", records(sh, "w"));
    sh.run("CONVERT T2B IN=" + f("words") + " OUT=" + f("one") + " FORM=F /PARSE /MULTISP");
    assertEquals(1000, open(sh, "one").getType(), "one field gives a type 1000 file");

    sh.run("RESULTS TT {R1={LAT=1.5,NAME=x},R2={LAT=2.5,NAME=y}}");
    // FORM pairs each table key with its format, and the NAME values read back as X and Y.
    sh.run("CONVERT TBL2B IN=TT OUT=" + f("t") + " FORM=LAT=SF|NAME=SA");
    assertEquals("{LAT=1.5,NAME=X}\n{LAT=2.5,NAME=Y}\n", records(sh, "t"));
    assertEquals("SF", open(sh, "t").getRecFormat(0));

    sh.run("RESULTS T {A=1,B={C=2}}");
    sh.run("CONVERT TBL2TXT IN=T OUT=" + f("t.txt"));
    sh.run("CONVERT TXT2TBL IN=" + f("t.txt") + " OUT=T2");
    assertEquals("2", ((Table)sh.results().get("T2")).getS("B.C"));
    // An unknown mode shows up as an error line in the returned output.
    assertTrue(sh.run("CONVERT NOPE IN=T").contains("ERROR: Unsupported conversion: NOPE"));
  }

  @Test
  void changesByteOrderTypeAndColour() throws Exception {
    ShellRun sh = new ShellRun();
    sh.run("POLYEVAL OUT=" + f("p") + " COEF=(0,1) NDATA=10");
    // With no OUT the file is rewritten in place, with both data and header in IEEE order, and the
    // values read back unchanged.
    sh.run("CONVERT IEEE IN=" + f("p"));
    DataFile df = open(sh, "p");
    assertEquals("IEEE", df.getDataRep());
    assertEquals("IEEE", df.getHeadRep());
    df.close();
    assertEquals(1.0, values(sh, "p")[1]);
    sh.run("CONVERT EEEI IN=" + f("p") + " OUT=" + f("e"));
    assertEquals("EEEI", open(sh, "e").getDataRep());
    double[] ramp = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    assertArrayEquals(ramp, values(sh, "e"));

    sh.run("CONVERT LONG IN=" + f("p") + " OUT=" + f("l"));
    assertEquals("SL", open(sh, "l").getFormat());
    assertArrayEquals(ramp, values(sh, "l"));
    sh.run("CONVERT BYTE IN=" + f("l"));
    assertEquals("SB", open(sh, "l").getFormat());
    assertArrayEquals(ramp, values(sh, "l"));
    sh.run("CONVERT PACKED IN=" + f("p") + " OUT=" + f("bits"));
    // The 512-byte header is followed by the packed bits, and every nonzero value reads back as 1.
    assertEquals(512 + 2, Files.size(dir.resolve("bits.tmp")), "ten bits take two bytes");
    assertArrayEquals(new double[] {0, 1, 1, 1, 1, 1, 1, 1, 1, 1}, values(sh, "bits"));

    sh.run("CONVERT GOLD IN=" + f("p") + " OUT=" + f("g"));
    // The file's first four bytes name the header kind, so GOLD and then OPAL can be read
    // directly.
    assertEquals("GOLD", new String(Files.readAllBytes(dir.resolve("g.tmp")), 0, 4));
    assertArrayEquals(ramp, values(sh, "g"));
    sh.run("CONVERT OPAL IN=" + f("g"));
    assertEquals("OPAL", new String(Files.readAllBytes(dir.resolve("g.tmp")), 0, 4));
  }

  @Test
  void writesVaxIntegersLittleEndian() throws Exception {
    ShellRun sh = new ShellRun();
    // COEF=(1,-3) gives the SL integers 1, -2 and -5.
    sh.run("POLYEVAL OUT=" + f("il") + " COEF=(1,-3) NDATA=3 FORMAT=SL");
    sh.run("CONVERT VAX IN=" + f("il") + " OUT=" + f("ilv"));
    byte[] b = Files.readAllBytes(dir.resolve("ilv.tmp"));
    // After the 512-byte header, each integer is stored low byte first: 1, then -2 as FE FF FF FF.
    assertArrayEquals(new byte[] {1, 0, 0, 0, -2, -1, -1, -1}, Arrays.copyOfRange(b, 512, 520));
    assertArrayEquals(new double[] {1, -2, -5}, values(sh, "ilv"));
  }
}
