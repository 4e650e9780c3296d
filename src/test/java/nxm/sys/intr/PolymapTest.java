/*
 * Checks the POLYMAP command run through ShellRun. CREATE turns GeoJSON or shape-file polygons and
 * line strings into a type 1999, format CF data file; COORDS prints the stored points; the other
 * functions only warn. Each test writes its inputs to a temporary directory, runs commands, and
 * reads the result back with read. The values are compared with what block and concat lay out the
 * way the file is expected to hold them, and lines builds the text COORDS is expected to print.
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

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.ShellRun;

/**
 * POLYMAP: polygon map files (type 1999, format CF) made from GeoJSON and shape files, and the
 * points they hold.
 */
class PolymapTest {
  /**
   * Four features cover the cases: A is a polygon with a hole, B a line string with a third
   * coordinate, C a multipolygon of two polygons, and D a collection of a point and a line string.
   */
  private static final String GEOJSON = "{\"type\":\"FeatureCollection\",\"features\":[\n"
      + " {\"type\":\"Feature\",\"properties\":{\"name\":\"A\"},\"geometry\":{\"type\":\"Polygon\",\n"
      + "  \"coordinates\":[[[0,0],[4,0],[4,4],[0,4],[0,0]],[[1,1],[2,1],[2,2],[1,1]]]}},\n"
      + " {\"type\":\"Feature\",\"properties\":{\"name\":\"B\"},\"geometry\":{\"type\":\"LineString\",\n"
      + "  \"coordinates\":[[5,5,100],[6,6.5,100]]}},\n"
      + " {\"type\":\"Feature\",\"properties\":{\"name\":\"C\"},\"geometry\":{\"type\":\"MultiPolygon\",\n"
      + "  \"coordinates\":[[[[10,10],[11,10],[11,11],[10,10]]],[[[20,20],[21,20],[21,21],[20,20]]]]}},\n"
      + " {\"type\":\"Feature\",\"properties\":{\"name\":\"D\"},\"geometry\":{\"type\":\"GeometryCollection\",\n"
      + "  \"geometries\":[{\"type\":\"Point\",\"coordinates\":[7,7]},\n"
      + "   {\"type\":\"LineString\",\"coordinates\":[[8,8],[9,9]]}]}}]}\n";
  /**
   * Expected x, y pairs. B drops its third coordinate, and D keeps only its line string.
   */
  private static final double[] A_OUTER = {0, 0, 4, 0, 4, 4, 0, 4, 0, 0};
  private static final double[] A_INNER = {1, 1, 2, 1, 2, 2, 1, 1};
  private static final double[] B = {5, 5, 6, 6.5};
  private static final double[] C1 = {10, 10, 11, 10, 11, 11, 10, 10};
  private static final double[] C2 = {20, 20, 21, 20, 21, 21, 20, 20};
  private static final double[] D = {8, 8, 9, 9};

  @TempDir
  Path dir;

  private String f(String name) {
    return dir.resolve(name).toString();
  }

  private void write(String name, String text) throws Exception {
    Files.writeString(dir.resolve(name), text);
  }

  /** @return the values of a polymap file, which must be of type 1999 and format CF */
  private double[] read(ShellRun sh, String name) {
    DataFile df = new DataFile(sh.shell.M, f(name));
    df.open();
    assertEquals(1999, df.getType());
    assertEquals("CF", df.getFormat());
    // The buffer is sized to the whole file, so one read returns every value.
    Data d = df.getDataBuffer((int)df.getSize());
    df.read(d);
    df.close();
    return d.castD(true);
  }

  /**
   * @return the values of a polymap block, as the format lays them out: (count, -999), the box,
   *     then each segment as (points, color), its box and its points
   */
  private static double[] block(double color, double[]... segs) {
    // The six header values are filled at the end, once the segments' total size and combined box
    // are known.
    double[] b = new double[6];
    b[1] = -999;
    // Boxes start inverted at the longitude and latitude limits (xmin 180, ymin 90, xmax -180,
    // ymax -90), so the first point sets every bound.
    double[] box = {180, 90, -180, -90};
    for (double[] seg : segs) {
      double[] s = new double[6 + seg.length];
      // Each segment leads with its point count and color, then its own box, then its points.
      s[0] = seg.length / 2;
      s[1] = color;
      s[2] = 180;
      s[3] = 90;
      s[4] = -180;
      s[5] = -90;
      for (int i = 0; i < seg.length; i++) {
        s[2 + i % 2] = Math.min(s[2 + i % 2], seg[i]);
        s[4 + i % 2] = Math.max(s[4 + i % 2], seg[i]);
      }
      System.arraycopy(seg, 0, s, 6, seg.length);
      for (int i = 0; i < 2; i++) {
        box[i] = Math.min(box[i], s[2 + i]);
        box[2 + i] = Math.max(box[2 + i], s[4 + i]);
      }
      b = concat(b, s);
    }
    // The first value counts the value pairs after the six header values. For block(2, C1), the 8
    // coordinates plus 6 segment values give 14 values, so 7.
    b[0] = (b.length - 6) / 2;
    System.arraycopy(box, 0, b, 2, 4);
    return b;
  }

  private static double[] concat(double[]... parts) {
    double[] all = new double[0];
    for (double[] p : parts) {
      int n = all.length;
      all = Arrays.copyOf(all, n + p.length);
      System.arraycopy(p, 0, all, n, p.length);
    }
    return all;
  }

  /** @return the lines COORDS prints for points */
  private static String lines(double[]... segs) {
    StringBuilder sb = new StringBuilder();
    for (double[] seg : segs) {
      // Casting to float makes 0 print as 0.0 and 6.5 as 6.5, the form COORDS uses.
      for (int i = 0; i < seg.length; i += 2) sb.append((float)seg[i]).append(", ").append((float)seg[i + 1]).append('\n');
    }
    return sb.toString();
  }

  @Test
  void createsFromGeoJSON() throws Exception {
    write("map.geojson", GEOJSON);
    ShellRun sh = new ShellRun();
    String in = " P1=" + f("map.geojson");
    // An empty return means no warning or error. The word name picks the property that any ACTION
    // filters on.
    assertEquals("", sh.run("POLYMAP CREATE LABEL=" + f("all") + in + " name"));
    // Polygons come first, then line strings; a point has no place in a polymap.
    assertArrayEquals(concat(block(2, A_OUTER, A_INNER), block(2, C1), block(2, C2), block(2, B), block(2, D)),
        read(sh, "all"));
    // /INNER=F leaves out A's hole, and /COLOR=5 sets the color of every segment.
    sh.run("POLYMAP CREATE LABEL=" + f("outer") + in + " name /INNER=F /COLOR=5");
    assertArrayEquals(concat(block(5, A_OUTER), block(5, C1), block(5, C2), block(5, B), block(5, D)),
        read(sh, "outer"));
    // POLYM is accepted for POLYMAP, and NAME matches the lowercase name property. KEEP keeps only
    // the listed features.
    sh.run("POLYM CREATE LABEL=" + f("kept") + in + " NAME {ACTION=KEEP,ITEMS=\"A,D\"}");
    assertArrayEquals(concat(block(2, A_OUTER, A_INNER), block(2, D)), read(sh, "kept"));
    // SKIP drops the listed features, leaving only B.
    sh.run("POLYMAP CREATE LABEL=" + f("skip") + in + " name {ACTION=SKIP,ITEMS=\"A,C,D\"}");
    assertArrayEquals(block(2, B), read(sh, "skip"));
  }

  @Test
  void createsFromAShapeFile() throws Exception {
    double[] b2 = {20, 20, 20, 21, 21, 21, 20, 20};
    MapFiles.writePolygons(dir.resolve("in.shp"), new String[] {"A", "B"},
        new double[][][] {{A_OUTER}, {C1, b2}});
    ShellRun sh = new ShellRun();
    // With no property word, every shape is kept.
    assertEquals("", sh.run("POLYMAP CREATE LABEL=" + f("all") + " P1=" + f("in.shp")));
    // Shape B's two parts go into one block as two segments, whereas C's two GeoJSON polygons
    // became two blocks.
    assertArrayEquals(concat(block(2, A_OUTER), block(2, C1, b2)), read(sh, "all"));
    // The name property matches the .dbf field NAME here too, regardless of case.
    sh.run("POLYMAP CREATE LABEL=" + f("b") + " P1=" + f("in.shp") + " name {ACTION=SKIP,ITEMS=A} /COLOR=7");
    assertArrayEquals(block(7, C1, b2), read(sh, "b"));
  }

  @Test
  void replacesPointsOfAFeature() throws Exception {
    write("map.geojson", GEOJSON);
    MapFiles.writePolygons(dir.resolve("in.shp"), new String[] {"A"}, new double[][][] {{A_OUTER}});
    // Each ORIG run of points is replaced by the NEW run of the same feature. A's 4,0 then 4,4
    // gains 5,2 between them, and B's 5,5 becomes 4.5,5. A's hole holds no such run and is left
    // unchanged.
    write("orig.json", "{\"A\":[4.0,0.0,4.0,4.0],\"B\":[5.0,5.0]}");
    write("new.json", "{\"A\":[4.0,0.0,5.0,2.0,4.0,4.0],\"B\":[4.5,5.0]}");
    double[] a = {0, 0, 4, 0, 5, 2, 4, 4, 0, 4, 0, 0};
    ShellRun sh = new ShellRun();
    String rep = " /REPLACE={ORIG=" + f("orig.json") + ",NEW=" + f("new.json") + "}";
    sh.run("POLYMAP CREATE LABEL=" + f("geo") + " P1=" + f("map.geojson") + " name {ACTION=KEEP,ITEMS=\"A,B\"}" + rep);
    assertArrayEquals(concat(block(2, a, A_INNER), block(2, new double[] {4.5, 5, 6, 6.5})), read(sh, "geo"));
    // The shape file holds only A, so the B entries have nothing to match.
    sh.run("POLYMAP CREATE LABEL=" + f("shp") + " P1=" + f("in.shp") + rep);
    assertArrayEquals(block(2, a), read(sh, "shp"));
  }

  @Test
  void listsTheCoordinatesInsideLimits() throws Exception {
    write("map.geojson", GEOJSON);
    ShellRun sh = new ShellRun();
    sh.run("POLYMAP CREATE LABEL=" + f("map") + " P1=" + f("map.geojson") + " name");
    String label = " LABEL=" + f("map");
    // Without LIMITS, every point is listed in the stored block order.
    assertEquals(lines(A_OUTER, A_INNER, C1, C2, B, D), MapFiles.printed(() -> sh.run("POLYMAP COORDS" + label)));
    // Points on a limit are outside.
    String in = MapFiles.printed(() -> sh.run("POLYMAP COORDS" + label + " /LIMITS={MINLON=0,MINLAT=0,MAXLON=8,MAXLAT=8}"));
    // With limits 0 to 8, only 4,4 of A's outer ring stays, since every other corner sits on 0.
    // The hole lies wholly inside, C lies beyond 8, B is inside, and D's first point 8,8 is on the
    // limit.
    assertEquals(lines(new double[] {4, 4, 1, 1, 2, 1, 2, 2, 1, 1, 5, 5, 6, 6.5}), in);

    // The one-element array lets the lambda keep the command's return value, which printed
    // discards.
    String[] warned = new String[1];
    // A LIMITS table missing any of the four bounds is ignored with a warning, so everything is
    // listed.
    String all = MapFiles.printed(() -> warned[0] = sh.run("POLYMAP COORDS" + label + " /LIMITS={MINLON=0,MAXLAT=8}"));
    assertEquals(lines(A_OUTER, A_INNER, C1, C2, B, D), all);
    assertEquals("WARNING: POLYMAP COORDS LIMITS Table null MINLON, MINLAT, MAXLON, or MAXLAT, ignoring LIMITS Table.\n",
        warned[0]);
  }

  @Test
  void warnsOfWhatItDoesNotDo() throws Exception {
    write("map.geojson", GEOJSON);
    write("map.json", GEOJSON);
    ShellRun sh = new ShellRun();
    String label = " LABEL=" + f("map");
    for (String func : new String[] {"CONCAT", "SPLIT", "THIN"}) {
      assertEquals("WARNING: POLYMAP " + func + " is not currently implemented.\n", sh.run("POLYMAP " + func + label));
    }
    assertEquals("WARNING: Unsupported function: MERGE\n", sh.run("POLYMAP MERGE" + label));
    // Only the .geojson and .shp endings are accepted: map.json holds the same GeoJSON yet is
    // refused.
    assertEquals("WARNING: POLYMAP CREATE P1 only supports geojson,shp files at this point.\n",
        sh.run("POLYMAP CREATE" + label + " P1=" + f("map.json") + " name"));
    // An unknown ACTION is ignored with a warning.
    assertTrue(sh.run("POLYMAP CREATE" + label + " P1=" + f("map.geojson") + " name {ACTION=DROP,ITEMS=A}")
        .contains("WARNING: POLYMAP CREATE INVALID Action DROP, ignoring Action."));
    // With an ACTION, a feature without the property is kept, with a warning.
    String s = sh.run("POLYMAP CREATE" + label + " P1=" + f("map.geojson") + " id {ACTION=KEEP,ITEMS=A}");
    assertTrue(s.startsWith("WARNING: POLYMAP CREATE skipping ACTION since property is null.\n"), s);
    // The result matches the unfiltered file, so ITEMS=A had no effect.
    assertArrayEquals(concat(block(2, A_OUTER, A_INNER), block(2, C1), block(2, C2), block(2, B), block(2, D)),
        read(sh, "map"));
    // POLYEVAL makes a data file of another type, which COORDS refuses.
    sh.run("POLYEVAL OUT=" + f("ramp") + " COEF=(0,1) NDATA=4");
    assertEquals("WARNING: POLYMAP COORDS LABEL only supports 1999 CF DataFiles at this point.\n",
        sh.run("POLYMAP COORDS LABEL=" + f("ramp")));
  }
}
