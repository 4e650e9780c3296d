/*
 * Parses a shape file into Shape objects in one pass when it is opened, then loads the .dbf file
 * of the same name so each shape can fetch its attribute row. open reads the whole file into
 * memory, takes the type and box from the header, and walks the records by their length fields. It
 * decodes Points and the PolyLine and Polygon families, and keeps records of any other type with
 * only their type. Each shape reaches the enclosing file's dbf through its row index, so
 * getDataTable and toString need open to have run first. contains tests a place against the
 * polygon rings by counting ray crossings, even or odd.
 */
package nxm.sys.lib;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import nxm.sys.inc.PlotFile;

/**
 * A shape file (.shp), read whole when it is opened, with the attributes of its shapes from the
 * dBase file of the same name (.dbf, see {@link DbfFile}). Its layout (numbers little-endian but
 * for those marked BE):
 * <pre>
 *   0 file code 9994 (int32 BE)   24 file length in 16-bit words (int32 BE)
 *  28 version 1000 (int32)        32 shape type (int32)
 *  36 box of all shapes: least x, least y, greatest x, greatest y (float64)
 *  68 Z and M ranges (4 float64)
 * 100 the records, each a record number from 1 (int32 BE), the length of its content in
 *     16-bit words (int32 BE) and the content: the shape type (int32), then for a Point (1),
 *     and its Z (11) and M (21) kinds, x and y (float64); for a PolyLine (3)
 *     or a Polygon (5), and their Z (13, 15) and M (23, 25) kinds, the box (4 float64), the
 *     number of parts and of points (int32), the index of each part's first point (int32) and
 *     x, y of each point (float64)
 * </pre>
 * A record of any other shape type keeps its type alone. As a file to plot, its elements are
 * its shapes, numbered from 0 along an abscissa without units or time.
 */
public class ShapeFile extends BaseFile implements PlotFile {
  /**
   * Byte-order codes handed to Convert's unpack methods: BE for the record header words that the
   * layout marks big-endian, LE for every other number.
   */
  private static final byte BE = 'I';
  private static final byte LE = 'E';

  /** The shape type of the file, such as 3 (PolyLine) or 5 (Polygon). */
  public int shapeType;
  /** The least x of all shapes. */
  public double x1;
  /** The least y of all shapes. */
  public double y1;
  /** The greatest x of all shapes. */
  public double x2;
  /** The greatest y of all shapes. */
  public double y2;

  /** The dBase file of the shapes' attributes, read at open: its record i is shape i's. */
  public DbfFile dbf;

  /**
   * Filled by open and cleared on each reopen; getAllShapes returns this list itself, so its
   * callers see the result of a later reopen.
   */
  private final List<Shape> shapes = new ArrayList<>();

  /** A shape: one record of the file. */
  public class Shape {
    /** The shape type. */
    public int shapeType;
    /** The number of parts. */
    public int numParts;
    /** The number of points. */
    public int numPoints;
    /** The length of the content, in 16-bit words. */
    public int contentLength;
    /** The index of each part's first point. */
    public int[] parts = new int[0];
    /** x and y of each point. */
    public double[] points = new double[0];
    /** The number of points of its longest part; 1 for a point. */
    public int maxPartLength;
    /** The label to show for the shape, or null for none. */
    public String label;
    /** The least x. */
    public double x1;
    /** The least y. */
    public double y1;
    /** The greatest x. */
    public double x2;
    /** The greatest y. */
    public double y2;
    /**
     * The shape's 0-based position in the file, which is also its row in dbf.
     */
    private int row;
    private Color color;

    /** @return the colour to draw the shape in, or null when it has none yet */
    public Color getColor() {
      return color;
    }

    /** @param color the colour to draw the shape in, or null for none */
    public void setColor(Color color) {
      this.color = color;
    }

    /**
     * Tells if a place is inside the shape: inside an odd number of the rings its parts make,
     * so a place in a hole is outside.
     * @param p the place: its x and y, for a geographic place its longitude and latitude
     * @return true if the shape is a polygon (5, 15, 25) with the place inside
     */
    public boolean contains(Position p) {
      // Only the Polygon family can contain a place, and the box test rejects distant places
      // before the ring walk; a place exactly on the box edge goes on to the ring test.
      if (shapeType % 10 != 5 || p.x < x1 || p.x > x2 || p.y < y1 || p.y > y2) return false;
      boolean in = false;
      for (int k = 0; k < numParts; k++) {
        // A part runs from its own first index to the next part's first index, and the last part
        // runs to numPoints: for parts {0,5} and 9 points, the rings are points 0 to 4 and 5 to 8.
        int end = (k < numParts - 1) ? parts[k + 1] : numPoints;
        // A ray from the place towards greater x crosses the edge from point j to point i.
        for (int i = parts[k], j = end - 1; i < end; j = i++) {
          double xi = points[2 * i], yi = points[2 * i + 1];
          double xj = points[2 * j], yj = points[2 * j + 1];
          // The first test keeps only edges that straddle the place's y, which also keeps yi - yj
          // from being zero in the division; the second finds the edge's x at that y and counts a
          // crossing only to the right of the place.
          if ((yi > p.y) != (yj > p.y) && p.x < xj + (p.y - yj) / (yi - yj) * (xi - xj)) in = !in;
        }
      }
      return in;
    }

    /** @return the attributes of the shape: its record of the dBase file, keyed by field name */
    public Table getDataTable() {
      // Uses the enclosing file's dbf, which open sets, and looks up its row by this shape's
      // position.
      return dbf.getRecordTable(row);
    }

    /** @return its number from 1, type, counts, box and attributes */
    @Override
    public String toString() {
      // Numbers the shape from 1, while row counts from 0.
      return "Shape " + (row + 1) + ": type=" + shapeType + " parts=" + numParts + " points=" + numPoints
          + " box=" + x1 + "," + y1 + "," + x2 + "," + y2 + " " + getDataTable();
    }
  }

  /**
   * @param ref the command or context that uses the file
   * @param fn the file name
   */
  public ShapeFile(Object ref, FileName fn) {
    super(ref, fn);
  }

  /**
   * Opens the file and reads its shapes and the rows of its dBase file.
   * @param flags 1 to read
   * @return true if it is open
   */
  @Override
  public boolean open(int flags) {
    super.open(flags);
    // The whole file is read into one array, so its length must fit in an int; the walk below is
    // bounded by the bytes read, not by the header's length field.
    byte[] b = new byte[(int)length()];
    readAt(0, b, 0, b.length);
    // The header fields sit at fixed offsets: the type at 32, then the box's four doubles at 36,
    // 44, 52 and 60.
    shapeType = Convert.unpackL(b, 32, LE);
    x1 = Convert.unpackD(b, 36, LE);
    y1 = Convert.unpackD(b, 44, LE);
    x2 = Convert.unpackD(b, 52, LE);
    y2 = Convert.unpackD(b, 60, LE);
    // Cleared so that a second open does not append the same shapes again.
    shapes.clear();
    // A record needs at least 12 bytes, 8 of record header and 4 of shape type; a shorter tail
    // ends the walk.
    for (int at = 100; at + 12 <= b.length; ) {
      Shape s = new Shape();
      // The list size, taken before the add, is the shape's index and its dbf row.
      s.row = shapes.size();
      // The record number is skipped; only the content length, in 16-bit words, is read.
      s.contentLength = Convert.unpackL(b, at + 4, BE);
      int c = at + 8;
      // c points at the content, 8 bytes past the start of the record.
      s.shapeType = Convert.unpackL(b, c, LE);
      // 1, 11 and 21 are Points, x and y first; the shape is its one point.
      if (s.shapeType % 10 == 1) {
        // A Point has no box in the file, so its box is the point itself.
        s.x1 = s.x2 = Convert.unpackD(b, c + 4, LE);
        s.y1 = s.y2 = Convert.unpackD(b, c + 12, LE);
        s.numPoints = 1;
        s.points = new double[] {s.x1, s.y1};
        s.maxPartLength = 1;
      }
      // 3, 13 and 23 are PolyLines, 5, 15 and 25 Polygons: all start with the same fields.
      if (s.shapeType % 10 == 3 || s.shapeType % 10 == 5) {
        // Offsets within the content: 4 bytes of type, then the box's four doubles at 4, 12, 20
        // and 28, numParts at 36 and numPoints at 40.
        s.x1 = Convert.unpackD(b, c + 4, LE);
        s.y1 = Convert.unpackD(b, c + 12, LE);
        s.x2 = Convert.unpackD(b, c + 20, LE);
        s.y2 = Convert.unpackD(b, c + 28, LE);
        s.numParts = Convert.unpackL(b, c + 36, LE);
        s.numPoints = Convert.unpackL(b, c + 40, LE);
        s.parts = new int[s.numParts];
        // The part indices start at 44, four bytes each.
        for (int i = 0; i < s.numParts; i++) s.parts[i] = Convert.unpackL(b, c + 44 + 4 * i, LE);
        s.points = new double[2 * s.numPoints];
        // The points follow the part indices, with x and y interleaved at 8 bytes each; with 2
        // parts they start at c + 52.
        int p = c + 44 + 4 * s.numParts;
        for (int i = 0; i < s.points.length; i++) s.points[i] = Convert.unpackD(b, p + 8 * i, LE);
        // maxPartLength, 0 until now, becomes the largest gap between part starts: for parts {0,4}
        // and 10 points the lengths are 4 and 6, giving 6.
        for (int i = 0; i < s.numParts; i++) {
          int end = (i < s.numParts - 1) ? s.parts[i + 1] : s.numPoints;
          s.maxPartLength = Math.max(s.maxPartLength, end - s.parts[i]);
        }
      }
      shapes.add(s);
      // The next record starts twice the content length in bytes after c: a Point's 20-byte
      // content has length 10, which moves at from c to c + 20.
      at = c + 2 * s.contentLength;
    }
    // The dBase file is found by changing the extension, so x.shp pairs with x.dbf.
    FileName dbfName = new FileName(fn.toString());
    dbfName.setExt("dbf");
    dbf = new DbfFile(M, dbfName);
    // Opened only to read its rows, as the dbf field notes, and closed straight away.
    dbf.open();
    dbf.close();
    return isOpen;
  }

  /** @return the shapes read at open, in the file's order */
  public List<Shape> getAllShapes() {
    return shapes;
  }

  /** @return the shapes read at open, in the file's order */
  public Shape[] getShapes() {
    // A new array on each call, unlike getAllShapes, so changing it does not touch the stored
    // list.
    return shapes.toArray(new Shape[0]);
  }

  /** @return the number of shapes read at open */
  @Override
  public double getSize() {
    // The size as a plot file counts shapes, not bytes or points.
    return shapes.size();
  }
}
