/*
 * Buckets a layer's points into fixed cells whose bounds come from two grid indices; getXIndex and
 * getYIndex map a position to those indices. addPoint and removePoint keep each cell's list with
 * reusable null slots and a live count, and countPointsInRange and drawGrouping walk the lists,
 * skipping the null slots. drawGrouping reads the cells through each layer's getRegionGroups and
 * draws on the plot's current graphics, so it does nothing unless MP.gc is set.
 */
package nxm.sys.libg;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

/**
 * The points of a LayerT5 that lie in one 20 by 20 degree cell of the lon/lat grid. The cells
 * let a layer count the points in a range quickly and draw its points as clusters (a circle
 * with the number of points) when a map is zoomed out.
 */
public class RegionGroup {

  /** The cell size in degrees. */
  static final int CELL = 20;

  /** The bounds of the cell, in degrees. */
  public double minX, maxX, minY, maxY;

  private final LayerT5 layer;
  private final List<Point3D> points = new ArrayList<>();
  private final List<Integer> free = new ArrayList<>();
  private int count;

  /**
   * Creates the group of a cell.
   * @param indexX the cell's longitude index
   * @param indexY the cell's latitude index
   * @param layer the layer of the points
   */
  public RegionGroup(int indexX, int indexY, LayerT5 layer) {
    this.layer = layer;
    // Index 0 starts at the west edge of the range: cell i spans from i*CELL - RANGE/2 to CELL
    // degrees further, and the same holds for latitude below.
    minX = indexX * CELL - MPlot.LONGITUDE_RANGE / 2;
    maxX = minX + CELL;
    minY = indexY * CELL - MPlot.LATITUDE_RANGE / 2;
    maxY = minY + CELL;
  }

  /**
   * @param lon a longitude
   * @return the index of its cell, clamped to the grid
   */
  public static int getXIndex(double lon) {
    // floor rather than a plain cast, so a position west of the range rounds down to a negative
    // index before the clamp. The clamp puts outside positions into the edge cells; a longitude
    // exactly on the east edge gives RANGE/CELL, one past the last cell, and is clamped to it.
    int i = (int) Math.floor((lon + MPlot.LONGITUDE_RANGE / 2) / CELL);
    return Math.max(0, Math.min(MPlot.LONGITUDE_RANGE / CELL - 1, i));
  }

  /**
   * @param lat a latitude
   * @return the index of its cell, clamped to the grid
   */
  public static int getYIndex(double lat) {
    int i = (int) Math.floor((lat + MPlot.LATITUDE_RANGE / 2) / CELL);
    return Math.max(0, Math.min(MPlot.LATITUDE_RANGE / CELL - 1, i));
  }

  /**
   * Gets the cluster level of a zoom: each level halves the cluster size.
   * @param zoom the plot's zoom (1 = the whole outer range shown)
   * @return 0 for zoom 0.5 and above, one more for each halving below that
   */
  public static int getZoomLevel(double zoom) {
    // A zoom of zero or less gives MAX_VALUE, which drawGrouping caps at level 10, that is 1024
    // parts per side.
    if (zoom <= 0) return Integer.MAX_VALUE;
    if (zoom >= 0.5) return 0;
    // Example: zoom 0.1 gives 0.5/0.1 = 5, log2 of 5 is about 2.32, floor gives 2, plus 1 gives
    // level 3. Zoom 0.3 gives floor(0.74) + 1 = 1, and zoom 0.25 gives 1 + 1 = 2.
    return (int) Math.floor(Math.log(0.5 / zoom) / Math.log(2)) + 1;
  }

  /**
   * Adds a point.
   * @param p the point
   * @return its index in the group
   */
  public int addPoint(Point3D p) {
    // count tracks live points, not the list's size.
    count++;
    // A slot freed by removePoint is reused last in, first out, so the other points never change
    // index and a returned index stays valid until that point is removed.
    if (!free.isEmpty()) {
      int i = free.remove(free.size() - 1);
      points.set(i, p);
      return i;
    }
    points.add(p);
    return points.size() - 1;
  }

  /** @param p the point to remove (found by its index in the group) */
  public void removePoint(Point3D p) {
    // The stored index is only a hint. It is checked by identity against the slot, and on a
    // mismatch the list is searched by equals; a point not found leaves the group and count
    // unchanged.
    int i = p.indexInRegion;
    if (i < 0 || i >= points.size() || points.get(i) != p) {
      i = points.indexOf(p);
      if (i < 0) return;
    }
    // The slot is nulled rather than removed so that the indices of later points stay put.
    points.set(i, null);
    free.add(i);
    count--;
  }

  /** @return the number of points in the group */
  public int getNumPtsInRegionGroup() {
    return count;
  }

  /**
   * Counts the points in a range.
   * @param xmin the least longitude
   * @param xmax the greatest longitude
   * @param ymin the least latitude
   * @param ymax the greatest latitude
   * @return the number of points in the range
   */
  public int countPointsInRange(double xmin, double xmax, double ymin, double ymax) {
    int n = 0;
    for (Point3D p : points) {
      if (p == null) continue;
      double x = p.getPosLon(), y = p.getPosLat();
      // All four bounds are inclusive.
      if (x >= xmin && x <= xmax && y >= ymin && y <= ymax) n++;
    }
    return n;
  }

  /**
   * Draws the points of layers as clusters: each cell is split into 2^zoomLevel by 2^zoomLevel
   * parts; a part with at least the layer's minimum cluster size of points is drawn as a circle
   * with the count, a part with fewer draws its points as symbols.
   * @param lin the line to draw with
   * @param zoomLevel the cluster level (see {@link #getZoomLevel(double)})
   * @param layers the layers
   * @param MP the plot
   */
  public static void drawGrouping(Line lin, int zoomLevel, List<LayerT5> layers, MPlot MP) {
    Graphics g = MP.gc;
    if (g == null || lin == null) return;
    // Example: level 3 gives 8 parts per side, each 20/8 = 2.5 degrees.
    int parts = 1 << Math.min(zoomLevel, 10);
    double sub = (double) CELL / parts;
    MPoint mp = new MPoint();
    for (LayerT5 t5 : layers) {
      RegionGroup[][] groups = t5.getRegionGroups();
      if (groups == null) continue;
      // The cluster fonts are made on the first draw that needs them.
      if (t5.clusterFont == null) t5.setClusterFontSizes();
      for (RegionGroup[] col : groups) {
        for (RegionGroup rg : col) {
          // Cells never filled, or emptied by removals, are skipped before their bins are
          // allocated.
          if (rg == null || rg.count == 0) continue;
          List<List<Point3D>> bins = new ArrayList<>(parts * parts);
          for (int i = 0; i < parts * parts; i++) bins.add(new ArrayList<>());
          for (Point3D p : rg.points) {
            if (p == null) continue;
            // The clamp keeps a point lying on maxX or maxY, or outside the cell, in an edge bin.
            // Example at level 3: a longitude 7.4 degrees past minX gives 7.4/2.5 = 2.96, so bin
            // column 2.
            int bx = Math.min(parts - 1, Math.max(0, (int) ((p.getPosLon() - rg.minX) / sub)));
            int by = Math.min(parts - 1, Math.max(0, (int) ((p.getPosLat() - rg.minY) / sub)));
            bins.get(by * parts + bx).add(p);
          }
          for (List<Point3D> bin : bins) {
            if (bin.isEmpty()) continue;
            g.setColor(lin.getColor());
            // A cluster is placed at the mean longitude and latitude of its points, not at the
            // centre of its part.
            if (bin.size() >= t5.minimumClusterSize) {
              double sx = 0, sy = 0;
              for (Point3D p : bin) {
                sx += p.getPosLon();
                sy += p.getPosLat();
              }
              MP.viewer.rwc2pix(new double[] {sx / bin.size(), sy / bin.size()}, mp);
              drawCluster(g, mp.x, mp.y, bin.size(), t5.clusterFont);
            } else {
              for (Point3D p : bin) {
                MP.viewer.rwc2pix(new double[] {p.getPosLon(), p.getPosLat()}, mp);
                Symbol s = lin.getSymbol();
                // A symbol is drawn only when the line has one and type bit 32 is set; otherwise a
                // 3 by 3 square is centred on the pixel.
                if (s != null && lin.isTypeSet(32)) s.draw(mp.x, mp.y, g);
                else g.fillRect(mp.x - 1, mp.y - 1, 3, 3);
              }
            }
          }
        }
      }
    }
  }

  private static void drawCluster(Graphics g, int x, int y, int n, Font font) {
    String text = Integer.toString(n);
    if (font != null) g.setFont(font);
    FontMetrics fm = g.getFontMetrics();
    // The radius is at least 8, else wide enough for the text: a text 20 pixels wide gives r = 10
    // + 4 = 14.
    int r = Math.max(8, fm.stringWidth(text) / 2 + 4);
    g.drawOval(x - r, y - r, 2 * r, 2 * r);
    // The text is centred horizontally; putting the baseline half the ascent below the centre
    // centres the glyphs roughly vertically.
    g.drawString(text, x - fm.stringWidth(text) / 2, y + fm.getAscent() / 2 - 1);
  }
}
