/*
 * Runs CONVERT end to end through a ShellRun. Helpers write state-vector files of type 5000 in NH
 * format into a temp directory. The test runs one CONVERT line, then reads the output back row by
 * row as Tables, or pulls numbers and text out of the KML with regular expressions. Expected
 * values are worked out beside each check from the WGS-84 radii, the J2000 time code and known
 * motions. Chains of conversions are checked to come back to where they started.
 */
package nxm.sys.prim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileUtil;
import nxm.sys.lib.GeodeticUtil;
import nxm.sys.lib.ShellRun;
import nxm.sys.lib.Table;

/**
 * CONVERT of state vectors (frames, coordinate types, interpolation), KML and images. A state
 * vector file here holds POS and VEL, and ACC when a row has 9 values.
 */
class ConvertGeoTest {
  /** The WGS-84 equatorial and polar radii, in metres. */
  private static final double A = 6378137;
  /**
   * The north pole in Cartesian form is (0, 0, B).
   */
  private static final double B = 6356752.314245;
  /** 2000-01-01 12:00:00, in seconds since 1950. */
  private static final double J2000 = 1577880000;

  @TempDir
  Path dir;

  private String path(String name) {
    return dir.resolve(name).toString();
  }

  /**
   * Writes a state-vector file with POS and VEL records, plus ACC when the first row has 9 values;
   * each record is 3 doubles of the given coordinate type. timeCode and delta place the rows in
   * time.
   */
  private String sv(ShellRun sh, String name, String frame, String type, double timeCode, double delta,
      double[]... rows) {
    DataFile df = new DataFile(sh.shell.M, path(name), "5000", "NH", 2);
    df.open();
    Table defs = new Table();
    for (String rec : new String[] {"POS", "VEL", "ACC"}) {
      // ACC is defined from rows[0] alone, so every row must have rows[0]'s length or a record
      // goes missing or is left over.
      if (!rec.equals("ACC") || rows[0].length == 9) defs.put(rec, FileUtil.recDef(rec, "VD", type, 0, 1));
    }
    df.setRecordDefs(defs);
    df.setReferenceFrame(frame);
    df.setTimeCode(timeCode);
    df.setDelta(delta);
    for (double[] r : rows) {
      Table row = new Table();
      // Value triple k goes to key k of defs, so the key order decides which record receives POS,
      // VEL or ACC.
      for (int k = 0; 3 * k < r.length; k++) {
        row.put(defs.getKeys()[k], new Data(new double[] {r[3 * k], r[3 * k + 1], r[3 * k + 2]}));
      }
      df.writeDataTable(row);
    }
    df.close();
    return path(name);
  }

  /**
   * Reads every row of a file into its own Table. When the header array is given, it receives the
   * closed DataFile so that its header fields can still be read.
   */
  private List<Table> rows(ShellRun sh, String name, DataFile[] header) {
    DataFile df = new DataFile(sh.shell.M, path(name));
    df.open();
    List<Table> list = new ArrayList<>();
    // A new Table each pass keeps the listed rows from sharing one object.
    for (Table row = new Table(); df.readDataTable(row) > 0; row = new Table()) list.add(row);
    df.close();
    if (header != null) header[0] = df;
    return list;
  }

  private static double[] get(Table row, String rec) {
    return ((Data)row.get(rec)).castD(true);
  }

  private static void near(double[] want, double[] got, double tol) {
    assertArrayEquals(want, got, tol);
  }

  /**
   * Collects the numbers of every tag element: whitespace splits tuples and commas split values,
   * so "lon,lat,alt" gives one array of three.
   */
  private static List<double[]> numbers(String text, String tag) {
    List<double[]> list = new ArrayList<>();
    Matcher m = Pattern.compile("<" + tag + ">\\s*([^<]*)</" + tag + ">").matcher(text);
    while (m.find()) {
      for (String t : m.group(1).trim().split("\\s+")) {
        String[] p = t.split(",");
        double[] d = new double[p.length];
        for (int i = 0; i < p.length; i++) d[i] = Double.parseDouble(p[i]);
        list.add(d);
      }
    }
    return list;
  }

  private static List<String> texts(String text, String tag) {
    List<String> list = new ArrayList<>();
    // Returns the text of every tag element in order; an element holding other tags does not
    // match.
    Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(text);
    while (m.find()) list.add(m.group(1));
    return list;
  }

  @Test
  void stateVectorsToKml() throws Exception {
    ShellRun sh = new ShellRun();
    // Four places 6.5 hours apart from 1950-01-01 00:00, standing still.
    String in = sv(sh, "sv", "ECR", "GEODETIC", 0, 23400, new double[] {100, 10, 20, 0, 0, 0},
        new double[] {100, 10, 21, 0, 0, 0}, new double[] {100, 10, 22, 0, 0, 0}, new double[] {100, 10, 23, 0, 0, 0});

    sh.run("CONVERT SV2KML IN=" + in + " OUT=" + path("line.kml") + " OPTIONS={FORMAT=LineString}");
    String kml = Files.readString(dir.resolve("line.kml"));
    List<double[]> c = numbers(kml, "coordinates");
    assertEquals(4, c.size());
    // KML writes longitude, latitude, altitude, so the stored 100, 10 and 20 to 23 come out
    // reversed.
    for (int i = 0; i < 4; i++) near(new double[] {20 + i, 10, 100}, c.get(i), 1e-6);
    assertEquals(List.of("1950-01-01T00:00:00Z"), texts(kml, "begin"));
    // Three steps of 23400 s after 0 end at 70200 s, which is 19:30.
    assertEquals(List.of("1950-01-01T19:30:00Z"), texts(kml, "end"));

    // Each placemark has its own time, in 24-hour form; PERSIST ends each at the next one.
    sh.run("CONVERT SV2KML IN=" + in + " OUT=" + path("model.kml")
        + " OPTIONS={FORMAT=Model,BEGIN=46800,END=70200,PERSIST=1,HREF=m.dae}");
    kml = Files.readString(dir.resolve("model.kml"));
    assertEquals(List.of("1950-01-01T13:00:00Z", "1950-01-01T19:30:00Z"), texts(kml, "begin"));
    assertEquals(List.of("1950-01-01T19:30:00Z", "1950-01-02T02:00:00Z"), texts(kml, "end"));
    assertEquals(2, numbers(kml, "longitude").size());
    // The second model is the fourth place, at longitude 23.
    assertEquals(23, numbers(kml, "longitude").get(1)[0], 1e-6);
    assertEquals(List.of("m.dae", "m.dae"), texts(kml, "href"));

    sh.run("CONVERT SV2KML/S IN=" + in + " OUT=KML OPTIONS={TIME=(46800,57000,70200)}");
    // With /S the KML text goes to the result named KML instead of a file.
    kml = sh.results().getString("KML");
    // 57000 s is 15:50.
    assertEquals(List.of("1950-01-01T13:00:00Z", "1950-01-01T15:50:00Z", "1950-01-01T19:30:00Z"), texts(kml, "when"));
    c = numbers(kml, "coordinates");
    // 46800 and 70200 fall on stored rows, so longitudes 22 and 23 come out exactly.
    near(new double[] {22, 10, 100}, c.get(0), 1e-6);
    near(new double[] {23, 10, 100}, c.get(2), 1e-6);
    // Between two places at rest, the way is the cubic that leaves and arrives at rest.
    double f = (57000 - 46800) / 23400.0;
    double[] a = GeodeticUtil.geo2car(100, 10, 22);
    double[] b = GeodeticUtil.geo2car(100, 10, 23);
    // f = 10200 / 23400, about 0.436, and w = 3f² − 2f³. The blend is applied in Cartesian
    // coordinates and then turned back to geodetic.
    double w = f * f * (3 - 2 * f);
    double[] mid = GeodeticUtil.car2geo(a[0] + w * (b[0] - a[0]), a[1] + w * (b[1] - a[1]), a[2] + w * (b[2] - a[2]));
    // car2geo gives altitude, latitude, longitude; they are reversed here into KML order.
    near(new double[] {mid[2], mid[1], mid[0]}, c.get(1), 1e-6);
  }

  @Test
  void kmlTimesCountFromTheTimeCode() {
    ShellRun sh = new ShellRun();
    // From 2000-01-01 13:05:00, a minute apart.
    String in = sv(sh, "mv", "ECR", "GEODETIC", J2000 + 3900, 60, new double[] {0, 0, 0, 0, 0, 0},
        new double[] {0, 0, 1, 0, 0, 0});
    sh.run("CONVERT SV2KML/S IN=" + in + " OUT=KML");
    // Times count from the file's time code, so the two rows fall at 13:05 and 13:06.
    assertEquals(List.of("2000-01-01T13:05:00Z", "2000-01-01T13:06:00Z"), texts(sh.results().getString("KML"), "when"));
  }

  @Test
  void polygonsToKml() throws Exception {
    ShellRun sh = new ShellRun();
    // A polygon of 3 points in colour 2, a skipped block, and one of 2 points in colour 0 (the
    // background); each header is followed by two rows of bounds.
    double[] rows = {3, 2, 0, 0, 1, 1, 10, 20, 11, 21, 12, 22, 0, -999, 0, 0, 0, 0, 2, 0, 0, 0, 1, 1, 30, 40, 31, 41};
    DataFile df = new DataFile(sh.shell.M, path("poly"), "1000", "CF", 2);
    df.open();
    // setSPA(2) makes the 28 doubles into 14 pairs, the complex elements of a CF file.
    df.write(new Data(rows) {{
      setSPA(2);
    }});
    df.close();

    sh.run("CONVERT POLY2KML IN=" + path("poly") + " OUT=" + path("poly.kml") + " OPTIONS={LINEWIDTH=3}");
    String kml = Files.readString(dir.resolve("poly.kml"));
    // Colour 2 of the default map is red, written as aabbggrr.
    assertEquals(List.of("FF0000FF", "FF000000"), texts(kml, "color"));
    assertEquals(List.of("3", "3"), texts(kml, "width"));
    assertEquals(List.of("#Style_2", "#Style_11"), texts(kml, "styleUrl"));
    List<double[]> c = numbers(kml, "coordinates");
    // 3 points plus 2; the skipped block adds none.
    assertEquals(5, c.size());
    assertArrayEquals(new double[] {10, 20}, c.get(0));
    assertArrayEquals(new double[] {12, 22}, c.get(2));
    assertArrayEquals(new double[] {31, 41}, c.get(4));

    sh.run("CONVERT POLY2KML/S IN=" + path("poly") + " OUT=KML OPTIONS={CMAP=BLUE|WHITE}");
    // A BLUE|WHITE map changes the first polygon's colour, and the background one stays black.
    assertEquals(List.of("FFFF0101", "FF000000"), texts(sh.results().getString("KML"), "color"));
  }

  @Test
  void dataToImage() throws Exception {
    ShellRun sh = new ShellRun();
    DataFile df = new DataFile(sh.shell.M, path("z"), "2000", "SF", 2);
    df.open();
    df.setSubSize(3);
    df.write(new Data(new double[] {-2, -1, 0, 1, 2, 3}));
    df.close();
    DataFile cx = new DataFile(sh.shell.M, path("cx"), "1000", "CF", 2);
    cx.open();
    // Two complex samples, 3+4i and 0+1i, whose magnitudes are 5 and 1.
    cx.write(new Data(new double[] {3, 4, 0, 1}) {{
      setSPA(2);
    }});
    cx.close();

    // BLUE2IMG reads OUT upper-cased unless it is quoted.
    // Six greys from black to white over Z -2 to 3: one step of 51 a unit, the first frame on top.
    sh.run("CONVERT BLUE2IMG IN=" + path("z") + " OUT=\"" + path("z.png") + "\" IMGOPTS={CMAP=GREY,NC=6,ZMIN=-2,ZMAX=3}");
    BufferedImage img = ImageIO.read(new File(path("z.png")));
    assertEquals(3, img.getWidth());
    assertEquals(2, img.getHeight());
    // Sample i is at column i % 3 and row i / 3 with grey 51·i, so Z = -2 is black and Z = 3 is
    // 255.
    for (int i = 0; i < 6; i++) assertEquals(0xFF000000 | 0x010101 * 51 * i, img.getRGB(i % 3, i / 3));

    // Below Z1 is see-through; the rest takes the alpha and half the contrast.
    sh.run("CONVERT BLUE2IMG IN=" + path("z") + " OUT=\"" + path("c.png")
        + "\" IMGOPTS={CMAP=GREY,NC=6,Z1=0,Z2=3,CTHRU,ALPHA=128,CNT=25}");
    img = ImageIO.read(new File(path("c.png")));
    // Z = -2 and Z = -1 lie below Z1 = 0 and come out fully transparent, 0.
    assertEquals(0, img.getRGB(0, 0));
    assertEquals(0, img.getRGB(1, 0));
    assertEquals(0x80333333, img.getRGB(2, 0));
    // Z = 0 and Z = 3 get alpha 0x80 with greys 0x33 and 0xCC, a narrower range than 0 to 255.
    assertEquals(0x80CCCCCC, img.getRGB(2, 1));

    // TERRAIN puts Z 0 at the map's middle colour (green), the lowest at navy, the highest white.
    sh.run("CONVERT BLUE2IMG IN=" + path("z") + " OUT=\"" + path("t.png") + "\" IMGOPTS={CMAP=TERRAIN,NC=7}");
    img = ImageIO.read(new File(path("t.png")));
    assertEquals(0xFF000080, img.getRGB(0, 0));
    assertEquals(0xFF00A040, img.getRGB(2, 0));
    assertEquals(0xFFFFFFFF, img.getRGB(2, 1));

    // The magnitudes 5 and 1 of a complex file, in greys of a blue-to-red map, as a JPEG.
    sh.run("CONVERT BLUE2IMG IN=" + path("cx") + " OUT=\"" + path("cx.png") + "\" IMGOPTS={COLORS=BLUE|RED,NC=2,GREYSCALE}");
    img = ImageIO.read(new File(path("cx.png")));
    assertEquals(0xFF4C4C4C, img.getRGB(0, 0));
    assertEquals(0xFF1D1D1D, img.getRGB(1, 0));
    sh.run("CONVERT BLUE2IMG IN=" + path("cx") + " OUT=\"" + path("cx.jpg") + "\" FORM=JPG IMGOPTS={CXMODE=REAL}");
    // The JPEG still holds the two samples as two columns.
    assertEquals(2, ImageIO.read(new File(path("cx.jpg"))).getWidth());
  }

  @Test
  void referenceFramesAndCoordinateTypes() {
    ShellRun sh = new ShellRun();
    // At 2000-01-01 12:00, then 6 hours on: on the equator at longitude 0 moving 1 m/s up, 2 north
    // and 3 east; the north pole; 1 km above the equator at longitude 90.
    String in = sv(sh, "geo", "ECR", "GEODETIC", J2000, 21600, new double[] {0, 0, 0, 1, 2, 3},
        new double[] {0, 90, 0, 0, 0, 0}, new double[] {1000, 0, 90, 0, 0, 0});

    // Geodetic (0, 0, 0) maps to (A, 0, 0). Up, north, east velocity (1, 2, 3) becomes (1, 3, 2)
    // there, because up is +x, east +y and north +z.
    sh.run("CONVERT CARTESIAN IN=" + in + " OUT=" + path("car"));
    DataFile[] h = new DataFile[1];
    List<Table> r = rows(sh, "car", h);
    assertEquals("CARTESIAN", h[0].getRecordDefs().getS("POS.TYPE"));
    assertEquals("ECR", h[0].getReferenceFrame());
    near(new double[] {A, 0, 0}, get(r.get(0), "POS"), 1e-6);
    near(new double[] {1, 3, 2}, get(r.get(0), "VEL"), 1e-9);
    // The pole lies at the polar radius on +z.
    near(new double[] {0, 0, B}, get(r.get(1), "POS"), 1e-6);
    // 1 km above longitude 90 is A + 1000 on +y.
    near(new double[] {0, A + 1000, 0}, get(r.get(2), "POS"), 1e-6);

    sh.run("CONVERT SPHERICAL IN=" + path("car") + " OUT=" + path("sph"));
    r = rows(sh, "sph", null);
    near(new double[] {A, 0, 0}, get(r.get(0), "POS"), 1e-6);
    near(new double[] {1, 2, 3}, get(r.get(0), "VEL"), 1e-9);
    // SPHERICAL holds radius, latitude and longitude; its velocity is back in up, north, east
    // order.
    near(new double[] {B, 90, 0}, get(r.get(1), "POS"), 1e-6);
    sh.run("CONVERT CYLINDRIC IN=" + path("sph") + " OUT=" + path("cyl"));
    r = rows(sh, "cyl", null);
    near(new double[] {1, 2, 3}, get(r.get(0), "VEL"), 1e-9);
    // CYLINDRIC holds distance from the axis, height along it and longitude, so the pole is (0, B,
    // 0).
    near(new double[] {0, B, 0}, get(r.get(1), "POS"), 1e-6);
    near(new double[] {A + 1000, 0, 90}, get(r.get(2), "POS"), 1e-6);
    // The WGS-84 ellipsoid is u = B, with the reduced latitude.
    sh.run("CONVERT ELLIPSOID IN=" + path("cyl") + " OUT=" + path("ell"));
    r = rows(sh, "ell", null);
    near(new double[] {B, 0, 0}, get(r.get(0), "POS"), 1e-6);
    near(new double[] {B, 90, 0}, get(r.get(1), "POS"), 1e-6);
    sh.run("CONVERT GEODETIC IN=" + path("ell") + " OUT=" + path("back"));
    r = rows(sh, "back", null);
    // Back in GEODETIC, the first places return to within 1e-6.
    near(new double[] {0, 0, 0}, get(r.get(0), "POS"), 1e-6);
    near(new double[] {1, 2, 3}, get(r.get(0), "VEL"), 1e-9);
    near(new double[] {1000, 0, 90}, get(r.get(2), "POS"), 1e-6);

    // ECI: turned by the Greenwich hour angle, 280.46061837 degrees at J2000; seen from ECI the
    // ground moves east at the Earth's turn rate times its distance from the axis.
    sh.run("CONVERT ECI IN=" + in + " OUT=" + path("eci") + " EPOCH=2000:01:01::12:00:00");
    r = rows(sh, "eci", h);
    assertEquals("ECI", h[0].getReferenceFrame());
    // Quadwords 9 to 11 hold the epoch year, 43200 s into the day for 12:00, and the hour angle in
    // degrees.
    assertArrayEquals(new double[] {2000, 43200, 280.46061837},
        new double[] {h[0].getQuadword(9), h[0].getQuadword(10), h[0].getQuadword(11)}, 1e-9);
    double g = Math.toRadians(280.46061837);
    // The turn rate of 360.98564736629 degrees a day, as radians per second.
    double w = Math.toRadians(360.98564736629 / 86400);
    near(new double[] {A * Math.cos(g), A * Math.sin(g), 0}, get(r.get(0), "POS"), 1e-3);
    // Of the 3 m/s east, the place's own part stays 3; the Earth's turn adds A·w, about 465 m/s at
    // the equator.
    double east = 3 + A * w;
    // The ECR velocity (1, east, 2) turned by g about z.
    near(new double[] {Math.cos(g) - east * Math.sin(g), Math.sin(g) + east * Math.cos(g), 2}, get(r.get(0), "VEL"), 1e-3);
    near(new double[] {0, 0, B}, get(r.get(1), "POS"), 1e-6);
    sh.run("CONVERT ECR IN=" + path("eci") + " OUT=" + path("ecr"));
    r = rows(sh, "ecr", null);
    near(new double[] {A, 0, 0}, get(r.get(0), "POS"), 1e-6);
    // ECR undoes the turn and gives back the velocity (1, 3, 2).
    near(new double[] {1, 3, 2}, get(r.get(0), "VEL"), 1e-6);
    near(new double[] {0, A + 1000, 0}, get(r.get(2), "POS"), 1e-6);

    // Topocentric at longitude 0 on the equator, the x axis turned to the north (y to the west).
    sh.run("CONVERT TOP IN=" + in + " OUT=" + path("top") + " QUADWORDS={ALT=0,LAT=0,LON=0,AZIM=90}");
    r = rows(sh, "top", h);
    assertEquals("TOP", h[0].getReferenceFrame());
    near(new double[] {0, 0, 0}, get(r.get(0), "POS"), 1e-6);
    // At the origin, north 2 is +x, east 3 is y = -3 and up 1 is +z.
    near(new double[] {2, -3, 1}, get(r.get(0), "VEL"), 1e-9);
    // ECR (0, A + 1000, 0) is A + 1000 to the east, so -A - 1000 on the west axis, and A below the
    // origin's horizon.
    near(new double[] {0, -A - 1000, -A}, get(r.get(2), "POS"), 1e-6);
    sh.run("CONVERT ECR IN=" + path("top") + " OUT=" + path("topecr"));
    r = rows(sh, "topecr", null);
    // The TOP file carries its own origin, so ECR converts back without QUADWORDS.
    near(new double[] {1, 3, 2}, get(r.get(0), "VEL"), 1e-9);
    near(new double[] {0, A + 1000, 0}, get(r.get(2), "POS"), 1e-6);
  }

  @Test
  void interpolatesStateVectors() {
    ShellRun sh = new ShellRun();
    // From 2000-01-01 12:00 a minute apart: x = 7e6 + 100 t + t^2, y = 50 t - t^2 / 2, z = 1000.
    double[][] rows = new double[3][];
    for (int i = 0; i < 3; i++) rows[i] = motion(60 * i);
    String in = sv(sh, "mov", "ECR", "CARTESIAN", J2000, 60, rows);
    // A type 3000 file whose single SD record, TIME, holds the absolute times asked for.
    DataFile df = new DataFile(sh.shell.M, path("times"), "3000", "NH", 2);
    df.open();
    df.addSubRec("TIME", "SD");
    for (double t : new double[] {30, 90, 150}) {
      Table row = new Table();
      row.put("TIME", J2000 + t);
      df.writeDataTable(row);
    }
    df.close();

    // The motion is quadratic, so interpolating from position and velocity can match it to within
    // 1e-6 at 30, 90 and 150 s.
    sh.run("CONVERT SVINTERP IN=" + in + " OUT=" + path("at") + " TIMES=" + path("times"));
    DataFile[] h = new DataFile[1];
    List<Table> r = rows(sh, "at", h);
    assertEquals(3, r.size());
    assertEquals(J2000 + 30, h[0].getTimeCode());
    // The output starts at the first time asked for, and its delta is their spacing, 60.
    assertEquals(60, h[0].getDelta());
    for (int i = 0; i < 3; i++) {
      double[] want = motion(30 + 60 * i);
      assertEquals(J2000 + 30 + 60 * i, r.get(i).getD("TIME"));
      near(new double[] {want[0], want[1], want[2]}, get(r.get(i), "POS"), 1e-6);
      near(new double[] {want[3], want[4], want[5]}, get(r.get(i), "VEL"), 1e-6);
      near(new double[] {want[6], want[7], want[8]}, get(r.get(i), "ACC"), 1e-6);
    }

    // A file with TIME converts at its times.
    sh.run("CONVERT ECI IN=" + path("at") + " OUT=" + path("ati"));
    r = rows(sh, "ati", null);
    assertEquals(3, r.size());
    assertEquals(J2000 + 150, r.get(2).getD("TIME"));
    double[] p = get(r.get(2), "POS");
    // ECI turns about z, so the distance from the axis, hypot(x, y), is unchanged.
    assertEquals(Math.hypot(motion(150)[0], motion(150)[1]), Math.hypot(p[0], p[1]), 1e-6);

    sh.run("CONVERT SVINTERP IN=" + in + " OUT=" + path("spec")
        + " TIMESPEC={START=2000:01:01::12:00:10,STOP=2000:01:01::12:01:00,DELTA=12.5}");
    r = rows(sh, "spec", h);
    // From 10 s by 12.5, the rows are at 10, 22.5, 35 and 47.5; 60 is not included.
    assertEquals(4, r.size());
    assertEquals(12.5, h[0].getDelta());
    assertEquals(J2000 + 47.5, r.get(3).getD("TIME"));
    near(new double[] {motion(47.5)[0], motion(47.5)[1], 1000}, get(r.get(3), "POS"), 1e-6);

    // Four rows 30 s apart from the start; without XDELTA and SIZE, the file's own times.
    sh.run("CONVERT SV2BLUE IN=" + in + " OUT=" + path("b") + "{XDELTA=30,SIZE=4}");
    r = rows(sh, "b", h);
    // SV2BLUE writes type 5001 with no TIME record.
    assertEquals(5001, h[0].getType());
    assertEquals(-1, h[0].findRec("TIME"));
    assertEquals(4, r.size());
    assertEquals(J2000, h[0].getTimeCode());
    // Row 3 is 3 × 30 = 90 s after the start.
    near(new double[] {motion(90)[0], motion(90)[1], 1000}, get(r.get(3), "POS"), 1e-6);
    // With TIME_NAME the rows keep the input times, and XDELTA is the input's 60 s.
    sh.run("CONVERT SV2BLUE IN=" + in + " OUT=" + path("b2") + "{TIME_NAME=TIME}");
    r = rows(sh, "b2", h);
    assertEquals(3, r.size());
    assertEquals(60, h[0].getXDelta());
    assertEquals(J2000 + 120, r.get(2).getD("TIME"));
  }

  /**
   * Position, velocity and acceleration at t seconds; the last two are the first and second
   * derivatives of the first.
   */
  private static double[] motion(double t) {
    return new double[] {7e6 + 100 * t + t * t, 50 * t - t * t / 2, 1000, 100 + 2 * t, 50 - t, 0, 2, -1, 0};
  }

  @Test
  void groundPlacesToStateVectors() {
    ShellRun sh = new ShellRun();
    // A day of minutes by default: 1441 rows, from the start of the day of START.
    sh.run("CONVERT LLA2ECR IN={ALT=0,LAT=0,LON=0} OUT=" + path("day") + " OPTIONS={START=" + (J2000 + 90) + "}");
    DataFile[] h = new DataFile[1];
    List<Table> r = rows(sh, "day", h);
    // 1440 minutes plus the end point make 1441 rows.
    assertEquals(1441, r.size());
    assertEquals(5001, h[0].getType());
    // The time code is midnight of START's day, J2000 − 43200. The start is 43290 s into that day,
    // 90 s past noon.
    assertEquals(J2000 - 43200, h[0].getTimeCode());
    assertEquals(43290, h[0].getStart());
    assertEquals(60, h[0].getDelta());
    assertEquals("ECR", h[0].getReferenceFrame());
    // A place on the ground stays at (A, 0, 0) with zero ECR velocity.
    near(new double[] {A, 0, 0}, get(r.get(1440), "POS"), 1e-6);
    near(new double[] {0, 0, 0}, get(r.get(1440), "VEL"), 1e-9);

    // A record file carries NH, which the state vector conversions take.
    assertEquals("NH", h[0].getFormat());
    sh.run("CONVERT GEODETIC IN=" + path("day") + " OUT=" + path("dayg"));
    assertEquals(1441, rows(sh, "dayg", null).size());

    // In ECI the place turns with the Earth: 280.46061837 degrees at J2000, and 60 s later.
    sh.run("CONVERT LLA2ECI IN={ALT=0,LAT=0,LON=0} OUT=" + path("eci") + " EPOCH=2000:01:01::12:00:00 OPTIONS={ELEM=2}");
    r = rows(sh, "eci", h);
    assertEquals("ECI", h[0].getReferenceFrame());
    assertEquals(280.46061837, h[0].getQuadword(11), 1e-9);
    double w = Math.toRadians(360.98564736629 / 86400);
    for (int i = 0; i < 2; i++) {
      // Each row is 60 s later and adds w·60 to the angle.
      double g = Math.toRadians(280.46061837) + w * 60 * i;
      near(new double[] {A * Math.cos(g), A * Math.sin(g), 0}, get(r.get(i), "POS"), 1e-3);
      // The ECI velocity is A·w at right angles to the position.
      near(new double[] {-A * w * Math.sin(g), A * w * Math.cos(g), 0}, get(r.get(i), "VEL"), 1e-6);
    }
  }
}
