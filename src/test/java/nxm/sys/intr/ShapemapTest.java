/*
 * Checks the SHAPEMAP command. CREATE copies a shape file and its .dbf, optionally filtering
 * shapes by a dBase field or replacing runs of points. COORDS prints each shape's header,
 * attributes and parts. Inputs come from MapFiles.writePolygons, and most checks compare output
 * bytes with a file written the same way, so the writer and SHAPEMAP must agree byte for byte.
 */
package nxm.sys.intr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.ShellRun;

/** SHAPEMAP: shape files (.shp with .dbf) made from others, and the points they hold. */
class ShapemapTest {
  /**
   * A is a square, and B1 and B2 are the two parts of a second shape, all in x, y pairs.
   */
  private static final double[] A = {0, 0, 0, 4, 4, 4, 4, 0, 0, 0};
  private static final double[] B1 = {10, 10, 10, 12, 12, 12, 10, 10};
  private static final double[] B2 = {20, 20, 20, 21, 21, 21, 20, 20};

  @TempDir
  Path dir;

  private String f(String name) {
    return dir.resolve(name).toString();
  }

  private byte[] bytes(String name) throws Exception {
    return Files.readAllBytes(dir.resolve(name));
  }

  /** Writes in.shp: shape A of one part and shape B of two. */
  private void writeInput() throws Exception {
    MapFiles.writePolygons(dir.resolve("in.shp"), new String[] {"A", "B"}, new double[][][] {{A}, {B1, B2}});
  }

  @Test
  void createsAShapeFile() throws Exception {
    writeInput();
    ShellRun sh = new ShellRun();
    assertEquals("", sh.run("SHAPEMAP CREATE LABEL=" + f("copy.shp") + " P1=" + f("in.shp")));
    // With no filter, the copy matches the input byte for byte.
    assertArrayEquals(bytes("in.shp"), bytes("copy.shp"));
    assertArrayEquals(bytes("in.dbf"), bytes("copy.dbf"));
    assertEquals(MapFiles.printed(() -> sh.run("SHAPEMAP COORDS LABEL=" + f("in.shp"))),
        MapFiles.printed(() -> sh.run("SHAPEMAP COORDS LABEL=" + f("copy.shp"))));

    sh.run("SHAPEM CREATE LABEL=" + f("b.shp") + " P1=" + f("in.shp") + " name {ACTION=SKIP,ITEMS=A}");
    // The expected file is the input minus shape A, written fresh.
    MapFiles.writePolygons(dir.resolve("want.shp"), new String[] {"B"}, new double[][][] {{B1, B2}});
    byte[] want = bytes("want.shp");
    byte[] got = bytes("b.shp");
    // The box of the header (bytes 36-67) starts from the input's and only widens.
    assertArrayEquals(Arrays.copyOf(want, 36), Arrays.copyOf(got, 36));
    // After the header box, the records, now numbered from 1, must match exactly.
    assertArrayEquals(Arrays.copyOfRange(want, 68, want.length), Arrays.copyOfRange(got, 68, got.length));
    assertArrayEquals(bytes("want.dbf"), bytes("b.dbf"));
  }

  @Test
  void keepsADeletedRecordWithItsShape() throws Exception {
    MapFiles.writePolygons(dir.resolve("del.shp"), new String[] {"A", "B", "C"}, new double[][][] {{A}, {B1}, {B2}});
    byte[] dbf = bytes("del.dbf");
    // With one NAME field, the header is 65 bytes and each record 11, so offset 76 is the deletion
    // flag of the second record, B.
    dbf[65 + 11] = '*';
    Files.write(dir.resolve("del.dbf"), dbf);
    ShellRun sh = new ShellRun();
    String all = MapFiles.printed(() -> sh.run("SHAPEMAP COORDS LABEL=" + f("del.shp")));
    // The deleted record still prints with its shape (the box of B1 alone) but with an empty NAME.
    assertTrue(all.contains("box=10.0,10.0,12.0,12.0 {NAME=\"\"}\n") && all.contains("21.0 {NAME=C}\n"), all);
    sh.run("SHAPEMAP CREATE LABEL=" + f("d2.shp") + " P1=" + f("del.shp") + " NAME {ACTION=SKIP,ITEMS=C}");
    // Skipping C leaves the listing unchanged up to shape 3.
    assertEquals(all.substring(0, all.indexOf("\nShape 3")), MapFiles.printed(() -> sh.run("SHAPEMAP COORDS LABEL=" + f("d2.shp"))));
    byte[] d2 = bytes("d2.dbf");
    // The output .dbf keeps the first two records, deletion flag included, followed by the 0x1A
    // end marker.
    assertEquals(new String(dbf, 65, 22) + "\u001a", new String(d2, 65, d2.length - 65));
  }

  @Test
  void replacesPointsOfAShape() throws Exception {
    writeInput();
    // A's run 4,4 then 4,0 gains 6,2 between them. In B, the point 20,21 of the second part
    // becomes 19,21.
    Files.writeString(dir.resolve("orig.json"), "{\"A\":[4.0,4.0,4.0,0.0],\"B\":[20.0,21.0]}");
    Files.writeString(dir.resolve("new.json"), "{\"A\":[4.0,4.0,6.0,2.0,4.0,0.0],\"B\":[19.0,21.0]}");
    ShellRun sh = new ShellRun();
    sh.run("SHAPEMAP CREATE LABEL=" + f("new.shp") + " P1=" + f("in.shp") + " NAME"
        + " /REPLACE={ORIG=" + f("orig.json") + ",NEW=" + f("new.json") + "}");
    double[] a = {0, 0, 0, 4, 4, 4, 6, 2, 4, 0, 0, 0};
    double[] b2 = {20, 20, 19, 21, 21, 21, 20, 20};
    MapFiles.writePolygons(dir.resolve("want.shp"), new String[] {"A", "B"}, new double[][][] {{a}, {B1, b2}});
    // The new .shp matches a file written fresh from the changed points, and the .dbf is copied
    // unchanged.
    assertArrayEquals(bytes("want.shp"), bytes("new.shp"));
    assertArrayEquals(bytes("in.dbf"), bytes("new.dbf"));
  }

  @Test
  void listsTheCoordinatesInsideLimits() throws Exception {
    writeInput();
    ShellRun sh = new ShellRun();
    String label = " LABEL=" + f("in.shp");
    String all = MapFiles.printed(() -> sh.run("SHAPEMAP COORDS" + label));
    // Each shape prints its type, counts, box as xmin, ymin, xmax, ymax, and its dBase fields,
    // then each part's points.
    assertEquals("\nShape 1: type=5 parts=1 points=5 box=0.0,0.0,4.0,4.0 {NAME=A}\nPart 1:\n"
        + "0.0, 0.0\n0.0, 4.0\n4.0, 4.0\n4.0, 0.0\n0.0, 0.0\n"
        + "\nShape 2: type=5 parts=2 points=8 box=10.0,10.0,21.0,21.0 {NAME=B}\nPart 1:\n"
        + "10.0, 10.0\n10.0, 12.0\n12.0, 12.0\n10.0, 10.0\nPart 2:\n"
        + "20.0, 20.0\n20.0, 21.0\n21.0, 21.0\n20.0, 20.0\n", all);
    // Points on a limit are outside, and a part or shape with no point inside is left out.
    String in = MapFiles.printed(() -> sh.run("SHAPEMAP COORDS" + label + " /LIMITS={MINLON=1,MINLAT=3,MAXLON=19.5,MAXLAT=22}"));
    // Limits are lon 1 to 19.5 and lat 3 to 22. Only 4,4 of A is inside, all of B1 is inside, and
    // B2 lies beyond 19.5, so its part is not printed. The shape headers still show the full
    // counts and box.
    assertEquals("\nShape 1: type=5 parts=1 points=5 box=0.0,0.0,4.0,4.0 {NAME=A}\nPart 1:\n4.0, 4.0\n"
        + "\nShape 2: type=5 parts=2 points=8 box=10.0,10.0,21.0,21.0 {NAME=B}\nPart 1:\n"
        + "10.0, 10.0\n10.0, 12.0\n12.0, 12.0\n10.0, 10.0\n", in);
  }

  @Test
  void warnsOfWhatItDoesNotDo() throws Exception {
    writeInput();
    ShellRun sh = new ShellRun();
    // The LABEL and P1 paths must both end in .shp.
    assertEquals("WARNING: SHAPEMAP CREATE LABEL only supports shp files at this point.\n",
        sh.run("SHAPEMAP CREATE LABEL=" + f("out.dbf") + " P1=" + f("in.shp")));
    assertEquals("WARNING: SHAPEMAP CREATE P1 only supports shp files at this point.\n",
        sh.run("SHAPEMAP CREATE LABEL=" + f("out.shp") + " P1=" + f("in.dbf")));
    assertEquals("WARNING: Unsupported function: SPLIT\n", sh.run("SHAPEMAP SPLIT LABEL=" + f("in.shp")));
  }
}
