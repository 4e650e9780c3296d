/*
 * Builds polygon shape files and their dBase attribute files directly with ByteBuffers, so the
 * tests have fixed inputs and expected outputs to compare byte for byte. The main writer first
 * lays out the .shp: a 100-byte header, filled in last, then one record per shape. It then writes
 * a .dbf of 10-character text fields. The single-field variant wraps it with one NAME field. dbf
 * maps a .shp path to its companion file, and printed swaps System.out to capture what a command
 * lists.
 */
package nxm.sys.intr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/** Files for the POLYMAP and SHAPEMAP tests: 2-D polygon shape files written byte by byte. */
public final class MapFiles {
  private MapFiles() {
  }

  /**
   * Writes a Polygon shape file and its dBase file (one field, NAME, of 10 characters).
   * @param shp the .shp file; the .dbf goes beside it
   * @param names the NAME of each shape
   * @param shapes the parts of each shape, each part its x, y values
   */
  public static void writePolygons(Path shp, String[] names, double[][][] shapes) throws IOException {
    writePolygons(shp, new String[] {"NAME"}, new String[][] {names}, shapes);
  }

  /**
   * Writes a Polygon shape file and its dBase file, whose fields are all of 10 characters.
   * @param shp the .shp file; the .dbf goes beside it
   * @param fields the names of the fields
   * @param values each field's value for each shape
   * @param shapes the parts of each shape, each part its x, y values
   */
  public static void writePolygons(Path shp, String[] fields, String[][] values, double[][][] shapes) throws IOException {
    // The whole .shp must fit in 4096 bytes, or a put throws BufferOverflowException. Records
    // start after the 100-byte header, which is written once the total length and the overall box
    // are known.
    ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
    b.position(100);
    // Box order is xmin, ymin, xmax, ymax. Starting from the extremes lets the first point set
    // each bound; with no shapes, the header keeps these extremes.
    double[] all = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (int r = 0; r < shapes.length; r++) {
      double[][] parts = shapes[r];
      int n = 0;
      for (double[] p : parts) n += p.length / 2;
      double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
      for (double[] p : parts) {
        for (int i = 0; i < p.length; i++) {
          // Even indexes hold x and odd indexes hold y, so i % 2 picks the bound to widen.
          box[i % 2] = Math.min(box[i % 2], p[i]);
          box[2 + i % 2] = Math.max(box[2 + i % 2], p[i]);
        }
      }
      // The record header is big-endian: the 1-based record number, then the content length in
      // 16-bit words. The content is 44 bytes (type, box, part and point counts), plus 4 per part
      // start and 16 per point. A 1-part, 5-point shape gives (44+4+80)/2 = 64.
      b.order(ByteOrder.BIG_ENDIAN).putInt(r + 1).putInt((44 + 4 * parts.length + 16 * n) / 2);
      b.order(ByteOrder.LITTLE_ENDIAN).putInt(5);
      for (int i = 0; i < 4; i++) {
        b.putDouble(box[i]);
        all[i] = (i < 2) ? Math.min(all[i], box[i]) : Math.max(all[i], box[i]);
      }
      b.putInt(parts.length).putInt(n);
      int first = 0;
      for (double[] p : parts) {
        // Each part start is the index of the part's first point in the shape's point list, so
        // parts of 5 and 4 points start at 0 and 5.
        b.putInt(first);
        first += p.length / 2;
      }
      for (double[] p : parts) {
        for (double v : p) b.putDouble(v);
      }
    }
    int len = b.position();
    // The file length counts 16-bit words, like the record lengths. 9994 and 1000 are the format's
    // file code and version, and type 5 matches the Polygon records.
    b.order(ByteOrder.BIG_ENDIAN).putInt(0, 9994).putInt(24, len / 2);
    b.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, 5);
    for (int i = 0; i < 4; i++) b.putDouble(36 + 8 * i, all[i]);
    Files.write(shp, Arrays.copyOf(b.array(), len));

    // The header is 32 bytes, plus 32 per field descriptor, plus a 0x0D terminator. Each record is
    // a deletion-flag byte plus 10 bytes per field. The record count comes from the first field's
    // values.
    int head = 33 + 32 * fields.length, rec = 1 + 10 * fields.length, n = values[0].length;
    ByteBuffer d = ByteBuffer.allocate(head + rec * n + 1).order(ByteOrder.LITTLE_ENDIAN);
    d.put(0, (byte)3).putInt(4, n).putShort(8, (short)head).putShort(10, (short)rec).put(head - 1, (byte)0x0D);
    for (int f = 0; f < fields.length; f++) {
      // Each descriptor holds the name at offset 0, type C (character) at 11 and width 10 at 16.
      // Bytes left unwritten stay zero.
      d.put(32 + 32 * f, fields[f].getBytes(StandardCharsets.US_ASCII)).put(43 + 32 * f, (byte)'C').put(48 + 32 * f, (byte)10);
      for (int r = 0; r < n; r++) {
        // A space flag marks the record as not deleted. The value is left-justified and padded
        // with spaces to the 10-byte width.
        d.put(head + rec * r, (byte)' ').put(head + rec * r + 1 + 10 * f, String.format("%-10s", values[f][r]).getBytes(StandardCharsets.US_ASCII));
      }
    }
    // 0x1A ends the file after the last record.
    d.put(head + rec * n, (byte)0x1A);
    Files.write(dbf(shp), d.array());
  }

  /** @return the dBase file beside a shape file */
  static Path dbf(Path shp) {
    return shp.resolveSibling(shp.getFileName().toString().replace(".shp", ".dbf"));
  }

  /** @return what a job printed to the standard output, where map coordinates are listed */
  static String printed(Runnable job) {
    // System.out is restored in finally, so a job that throws still leaves later output going to
    // the earlier stream. Autoflush makes each println reach the buffer.
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      job.run();
    } finally {
      System.setOut(old);
    }
    return out.toString();
  }
}
