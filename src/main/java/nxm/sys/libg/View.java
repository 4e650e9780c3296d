/*
 * Runs every conversion through one private routine, convert. It reads input through an
 * index-to-value function, calls project for each point (which subclasses override), moves
 * longitudes with intoMap, and writes fractional results into scratch arrays held by the view,
 * together with cused and csave. toPix and toDPix copy those into the caller's Pix or DPix, so
 * scratch contents last only until the next conversion on the same view. setup must run whenever
 * MP.view changes, because lonLat is cached there. dpix2viewablePix takes a DPix filled this way
 * and cuts it into per-run Pix groups with the clip routine.
 */
package nxm.sys.libg;

import java.util.function.IntToDoubleFunction;

/**
 * Maps data coordinates to the pixels of an {@link MPlot} and back. This class serves the plain
 * 2-D views and the longitude/latitude maps (views 11 and 14); the subclasses project the polar
 * view, the Mercator map, the globe and the 3-D views.
 *
 * <p>A conversion reads npts points of dim values each (x, y and, when dim is 3 or more, z)
 * from buf[off]. It fills the buffer's x and y, returns the number of pixels filled and sets the
 * buffer's off to the number of input points used, which may be fewer than npts: the caller
 * advances by that many and calls again. Column = x*mxx+mxb and row = y*myy+myb, as in
 * MPlot.getix and getiy; with MPlot.xvy set the caller swaps x and y itself.</p>
 *
 * <p>Buffer flags read here: 1 gives every input point its own slot (a point hidden from the
 * observer gets pixel 0,0 and is not counted); 64 also gives every point its own slot, but a
 * hidden point is moved onto the edge of what the observer sees and counted.</p>
 */
public class View {
  /** The plot whose ranges and scale factors this view maps through. */
  public MPlot MP;

  /** True in views 11, 12 and 14, whose X is a longitude that wraps at a full turn. */
  private boolean lonLat;
  /** The points of the last conversion, in fractional pixels. */
  private double[] cx = new double[0], cy = new double[0];
  /** The saved part of the last conversion, in fractional pixels. */
  private double[] csx = new double[0], csy = new double[0];
  /** The number of points in the saved part of the last conversion (0 when none). */
  private int csave;
  /** The number of input points the last conversion used. */
  private int cused;
  /** One projected point. */
  private final double[] pt = new double[2];

  /**
   * @param mp the plot this view draws into
   */
  public View(MPlot mp) {
    MP = mp;
  }

  /** Prepares the view for the plot's current view number; MPlot.setup calls it first. */
  public void setup() {
    // Cached here and read by convert on every call; a view change without setup would wrap, or
    // fail to wrap, by the old view number.
    lonLat = MP.view == 11 || MP.view == 12 || MP.view == 14;
  }

  /**
   * Projects one point to fractional pixels.
   * @param x the X value
   * @param y the Y value
   * @param z the Z value
   * @param out receives the column and row
   * @return false when the observer cannot see the point (out then holds the nearest visible
   *     place on the edge)
   */
  protected boolean project(double x, double y, double z, double[] out) {
    // The plain linear map; every point counts as seen here, so only a subclass's projection can
    // hide points.
    out[0] = x * MP.mxx + MP.mxb;
    out[1] = y * MP.myy + MP.myb;
    return true;
  }

  /**
   * Converts the points of a 1-D line: the Y values come from buf and X runs from xstart.
   * @param buf the values
   * @param off the index of the first point's value
   * @param dim the number of values per point (the first is the Y value)
   * @param npts the number of points
   * @param pix receives the pixels
   * @param xstart the X of the point at buf[0]; the point at buf[i] has X xstart+(i/dim)*xdelta
   * @param xdelta the X step between points
   * @return the number of pixels filled
   */
  public int rwc2pix(float[] buf, int off, int dim, int npts, Pix pix, double xstart, double xdelta) {
    // X comes from the point's position in the whole buffer, not from off: with off = 4 and dim =
    // 2, the first point has x = xstart + 2*xdelta. 1-D lines are never wrapped.
    return toPix(i -> buf[i], off, dim, npts, pix, true, xstart, xdelta, false, false);
  }

  /**
   * Converts the points of a 1-D line: the Y values come from buf and X runs from xstart.
   * @param buf the values
   * @param off the index of the first point's value
   * @param dim the number of values per point (the first is the Y value)
   * @param npts the number of points
   * @param pix receives the pixels
   * @param xstart the X of the point at buf[0]; the point at buf[i] has X xstart+(i/dim)*xdelta
   * @param xdelta the X step between points
   * @return the number of pixels filled
   */
  public int rwc2pix(double[] buf, int off, int dim, int npts, Pix pix, double xstart, double xdelta) {
    return toPix(i -> buf[i], off, dim, npts, pix, true, xstart, xdelta, false, false);
  }

  /**
   * Converts points of a line. In views 11, 12 and 14 longitudes are moved by whole turns into the
   * map, and a line that jumps more than half a turn is split there: it ends past the edge and the
   * rest of the jump is left as a saved 2-point part (pix.save, pix.sx/sy, pix.n).
   * @param buf the coordinates
   * @param off the index of the first point
   * @param dim the number of values per point
   * @param npts the number of points
   * @param pix receives the pixels
   * @return the number of pixels filled
   */
  public int rwc2pix(float[] buf, int off, int dim, int npts, Pix pix) {
    // Each point's longitude goes through intoMap before the jump test.
    return toPix(i -> buf[i], off, dim, npts, pix, false, 0, 0, false, false);
  }

  /**
   * Converts points of a line, as {@link #rwc2pix(float[],int,int,int,Pix)}.
   * @param buf the coordinates
   * @param off the index of the first point
   * @param dim the number of values per point
   * @param npts the number of points
   * @param pix receives the pixels
   * @return the number of pixels filled
   */
  public int rwc2pix(double[] buf, int off, int dim, int npts, Pix pix) {
    return toPix(i -> buf[i], off, dim, npts, pix, false, 0, 0, false, false);
  }

  /**
   * Converts points of a line or, with fill set, a whole polygon in one pass: pix grows to hold
   * it, its longitudes are kept continuous, and in views 11, 12 and 14 the copy one turn over is
   * left as the saved part when the polygon runs past the edge of the map.
   * @param buf the coordinates
   * @param off the index of the first point
   * @param dim the number of values per point
   * @param npts the number of points
   * @param pix receives the pixels
   * @param fill true for a filled polygon
   * @return the number of pixels filled
   */
  public int rwc2pix(double[] buf, int off, int dim, int npts, Pix pix, boolean fill) {
    // With fill set, pix is made at least npts long, so the polygon is converted whole rather than
    // stopping at capacity.
    return toPix(i -> buf[i], off, dim, npts, pix, false, 0, 0, fill, false);
  }

  /**
   * Converts one point through MP.tpix, whose flags apply (64 keeps a hidden point on the edge).
   * @param rwc x, y and optionally z
   * @param pix receives the column and row on the screen (0,0 when hidden)
   * @return 1 when the point has a place, else 0
   */
  public int rwc2pix(double[] rwc, MPoint pix) {
    return rwc2pix(rwc, pix, false);
  }

  /**
   * Converts one point through MP.tpix, whose flags apply (64 keeps a hidden point on the edge).
   * @param rwc x, y and optionally z
   * @param pix receives the column and row on the screen (0,0 when hidden)
   * @param rangeAdjust true to move a longitude by whole turns into the map of views 11, 12, 14
   * @return 1 when the point has a place, else 0
   */
  public int rwc2pix(double[] rwc, MPoint pix, boolean rangeAdjust) {
    // Flag 1 is forced so that cx[0] always receives this point, as the place or as 0,0 when
    // hidden, rather than keeping stale data. A single point is never split, since the split needs
    // a previous point.
    Pix t = MP.tpix;
    int n = convert(i -> rwc[i], 0, Math.min(rwc.length, 3), 1, t.flags | 1, t.x.length, false, 0, 0,
        false, rangeAdjust);
    t.off = cused;
    t.x[0] = (int) cx[0];
    t.y[0] = (int) cy[0];
    // The swap for xvy is done only here, after conversion, because convert always gives data X as
    // the column.
    pix.x = MP.xvy ? t.y[0] : t.x[0];
    pix.y = MP.xvy ? t.x[0] : t.y[0];
    return n;
  }

  /**
   * Converts one point to fractional pixels (flag 64 of pix keeps a hidden point on the edge).
   * @param rwc x, y and optionally z
   * @param pix receives the point in x[0] and y[0] (0,0 when hidden)
   * @return 1 when the point has a place, else 0
   */
  public int rwc2dpix(double[] rwc, DPix pix) {
    // Flag 1 is forced as in the MPoint form; unlike that form, no xvy swap is applied.
    int n = convert(i -> rwc[i], 0, Math.min(rwc.length, 3), 1, pix.flags | 1, pix.x.length, false, 0, 0,
        false, false);
    pix.off = cused;
    pix.x[0] = cx[0];
    pix.y[0] = cy[0];
    return n;
  }

  /**
   * Converts points of a line to fractional pixels, as {@link #rwc2pix(double[],int,int,int,Pix)}.
   * @param buf the coordinates
   * @param off the index of the first point
   * @param dim the number of values per point
   * @param npts the number of points
   * @param pix receives the points
   * @return the number of points filled
   */
  public int rwc2dpix(double[] buf, int off, int dim, int npts, DPix pix) {
    return toDPix(buf, off, dim, npts, pix, false);
  }

  /**
   * Converts a whole polygon to fractional pixels for clipping by the caller: pix grows to hold
   * it, and its longitudes are kept continuous with the copy one turn over left as the saved part
   * when it runs past the edge of the map of mp.
   * @param buf the coordinates
   * @param off the index of the first point
   * @param dim the number of values per point
   * @param npts the number of points
   * @param mp the plot whose map edges apply (this view's plot)
   * @param pix receives the points
   * @return the number of points filled
   */
  public int rwc2dpixClip(double[] buf, int off, int dim, int npts, MPlot mp, DPix pix) {
    // mp is not read; the edges come from this view's plot.
    return toDPix(buf, off, dim, npts, pix, true);
  }

  /**
   * Cuts a line in fractional pixels down to the parts inside the plot's drawing area.
   * @param dpix the line (and its saved 2-point part when dpix.save is set)
   * @param n the number of points
   * @param dn the index of the first point
   * @return the visible runs, each in whole pixels, or null when nothing is visible
   */
  public Pix[] dpix2viewablePix(DPix dpix, int n, int dn) {
    // pix.x holds the data X, which runs down the screen when xvy is set.
    double xa = MP.xvy ? MP.iy1 : MP.ix1, xb = MP.xvy ? MP.iy2 : MP.ix2;
    // With xvy the data X runs down the screen, so the bounds are swapped to match the unswapped
    // points.
    double ya = MP.xvy ? MP.ix1 : MP.iy1, yb = MP.xvy ? MP.ix2 : MP.iy2;
    double[] seg = new double[4];
    java.util.List<Pix> groups = new java.util.ArrayList<>();
    // The run buffer is at least 2 long, since the first kept segment adds both of its ends.
    int[] gx = new int[Math.max(n, 2)], gy = new int[Math.max(n, 2)];
    int gn = 0;
    // A lone point has no segment, so it is kept only when inside the area.
    if (n == 1 && inside(dpix.x[dn], dpix.y[dn], xa, xb, ya, yb)) {
      gx[0] = (int) dpix.x[dn];
      gy[0] = (int) dpix.y[dn];
      gn = 1;
    }
    for (int k = dn; k < dn + n - 1; k++) {
      boolean whole = clip(dpix.x[k], dpix.y[k], dpix.x[k + 1], dpix.y[k + 1], xa, xb, ya, yb, seg);
      // NaN, which is unequal to itself, means no part of the segment is visible; the current run
      // ends.
      if (seg[0] != seg[0]) {
        gn = flush(groups, gx, gy, gn);
        continue;
      }
      // A run starts at the clipped entry point; after that only end points are added, since each
      // segment starts where the last one ended.
      if (gn == 0) {
        gx[gn] = (int) seg[0];
        gy[gn++] = (int) seg[1];
      }
      gx[gn] = (int) seg[2];
      gy[gn++] = (int) seg[3];
      // A segment leaving the area ends the run.
      if (!whole && !inside(dpix.x[k + 1], dpix.y[k + 1], xa, xb, ya, yb)) gn = flush(groups, gx, gy, gn);
    }
    // Its zero return is not needed after the loop.
    flush(groups, gx, gy, gn);
    // The saved part is clipped on its own and attached to the last run, or to a new empty Pix (n
    // = 0) when no run is visible.
    if (dpix.save) {
      clip(dpix.sx[0], dpix.sy[0], dpix.sx[1], dpix.sy[1], xa, xb, ya, yb, seg);
      if (seg[0] == seg[0]) {
        if (groups.isEmpty()) groups.add(new Pix(2, 0));
        Pix g = groups.get(groups.size() - 1);
        g.sx[0] = (int) seg[0];
        g.sy[0] = (int) seg[1];
        g.sx[1] = (int) seg[2];
        g.sy[1] = (int) seg[3];
        g.save = true;
      }
    }
    // Nothing visible, and no saved part, gives null.
    return groups.isEmpty() ? null : groups.toArray(new Pix[0]);
  }

  /**
   * Converts a pixel on the screen back to data coordinates.
   * @param pix the column and row
   * @param rwc receives x, y and z (z is 0 in a 2-D view)
   */
  public void pix2rwc(MPoint pix, double[] rwc) {
    // The pixel is unswapped for xvy first, then the linear map is inverted; a zero scale gives 0
    // instead of dividing by zero.
    int a = MP.xvy ? pix.y : pix.x;
    int b = MP.xvy ? pix.x : pix.y;
    rwc[0] = MP.mxx == 0 ? 0 : (a - MP.mxb) / MP.mxx;
    rwc[1] = MP.myy == 0 ? 0 : (b - MP.myb) / MP.myy;
    rwc[2] = 0;
  }

  /**
   * Gives the observer's position; in a 2-D view that is the centre of the shown ranges.
   * @param obs receives x, y and z
   */
  public void getObserver(double[] obs) {
    obs[0] = (MP.rx1 + MP.rx2) / 2;
    obs[1] = (MP.ry1 + MP.ry2) / 2;
    obs[2] = (MP.rz1 + MP.rz2) / 2;
  }

  /**
   * Moves the observer; in a 2-D view this pans the shown ranges to centre on the position.
   * @param obs x and y, optionally z
   * @return true when the view changed
   */
  public boolean setObserver(double[] obs) {
    // A move of zero gives false and nothing is redrawn. With only two values z is left as it is.
    if (obs == null || obs.length < 2) return false;
    double[] c = new double[3];
    getObserver(c);
    double dx = obs[0] - c[0], dy = obs[1] - c[1], dz = obs.length > 2 ? obs[2] - c[2] : 0;
    if (dx == 0 && dy == 0 && dz == 0) return false;
    // Each range moves by the same amount, so its width, and with it the zoom, is kept.
    MP.rx1 += dx;
    MP.rx2 += dx;
    MP.ry1 += dy;
    MP.ry2 += dy;
    MP.rz1 += dz;
    MP.rz2 += dz;
    // setup recomputes the scale factors from the new ranges, and must come before refresh so the
    // redraw uses them.
    MP.setup();
    MP.refresh();
    return true;
  }

  /** Converts into pix, growing it for a polygon, and copies the saved part. */
  private int toPix(IntToDoubleFunction v, int off, int dim, int npts, Pix pix, boolean oneD, double xstart,
      double xdelta, boolean fill, boolean adjust) {
    if (fill && pix.x.length < npts) {
      pix.x = new int[npts];
      pix.y = new int[npts];
    }
    // Callers always pass adjust false, so intoMap applies to every 2-D line and never to 1-D
    // lines, which do not wrap anyway.
    int n = convert(v, off, dim, npts, pix.flags, pix.x.length, oneD, xstart, xdelta, fill, adjust || !oneD);
    // In slot mode every used input point has a slot, hidden ones included, so cused entries are
    // copied. Example: 5 points with the second hidden gives cused 5 and n 4, and slot 1 holds
    // 0,0.
    int filled = (pix.flags & (1 | 64)) != 0 ? cused : n;
    for (int i = 0; i < filled; i++) {
      pix.x[i] = (int) cx[i];
      pix.y[i] = (int) cy[i];
    }
    pix.off = cused;
    pix.save = csave > 0;
    // n is overwritten with the saved part's length, which is 0 when there is none.
    pix.n = csave;
    if (csave > 0) {
      // A polygon's copy one turn over can be as long as the polygon, more than the two points
      // sized at construction.
      if (pix.sx.length < csave) {
        pix.sx = new int[csave];
        pix.sy = new int[csave];
      }
      for (int i = 0; i < csave; i++) {
        pix.sx[i] = (int) csx[i];
        pix.sy[i] = (int) csy[i];
      }
    }
    return n;
  }

  /** Converts into dpix, growing it for a polygon, and copies the saved part. */
  private int toDPix(double[] buf, int off, int dim, int npts, DPix pix, boolean fill) {
    if (fill && pix.x.length < npts) {
      pix.x = new double[npts];
      pix.y = new double[npts];
    }
    // adjust is always true here, so even the line form moves longitudes into the map.
    int n = convert(i -> buf[i], off, dim, npts, pix.flags, pix.x.length, false, 0, 0, fill, true);
    int filled = (pix.flags & (1 | 64)) != 0 ? cused : n;
    System.arraycopy(cx, 0, pix.x, 0, filled);
    System.arraycopy(cy, 0, pix.y, 0, filled);
    pix.off = cused;
    pix.save = csave > 0;
    pix.n = csave;
    if (csave > 0) {
      if (pix.sx.length < csave) {
        pix.sx = new double[csave];
        pix.sy = new double[csave];
      }
      System.arraycopy(csx, 0, pix.sx, 0, csave);
      System.arraycopy(csy, 0, pix.sy, 0, csave);
    }
    return n;
  }

  /**
   * The conversion itself: fills cx/cy (and csx/csy, csave) and cused, and returns the number of
   * points filled.
   */
  private int convert(IntToDoubleFunction v, int off, int dim, int npts, int flags, int cap, boolean oneD,
      double xstart, double xdelta, boolean fill, boolean adjust) {
    // Only 2-D input in views 11, 12 and 14 wraps.
    boolean wrap = lonLat && !oneD;
    boolean slots = (flags & (1 | 64)) != 0;
    // A polygon is never broken by hidden points: they are kept at the edge place project gives.
    boolean keepHidden = (flags & 64) != 0 || fill;
    // room is at least 1, so cx[0] exists even when npts is 0; the single-point forms read it.
    int room = Math.max(1, Math.min(cap, npts));
    if (cx.length < room) {
      cx = new double[room];
      cy = new double[room];
    }
    // Cleared first so a saved part from an earlier call is not reported again.
    csave = 0;
    int n = 0, i = 0;
    boolean skipped = false;
    double px = 0, py = 0, pz = 0;
    // The longitude extent of a polygon, used after the loop to decide whether it needs a copy one
    // turn over.
    double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
    // The loop stops at the output capacity; cused then tells the caller where to resume.
    for (; i < npts && i < cap; i++) {
      int o = off + i * dim;
      double x, y, z;
      if (oneD) {
        x = xstart + (o / dim) * xdelta;
        y = v.applyAsDouble(o);
        z = 0;
      } else {
        x = v.applyAsDouble(o);
        y = dim > 1 ? v.applyAsDouble(o + 1) : 0;
        z = dim > 2 ? v.applyAsDouble(o + 2) : 0;
      }
      // After its first point a polygon is kept continuous instead of moved into the map, since
      // moving points one by one could tear it.
      if (wrap && adjust && !(fill && i > 0)) x = intoMap(x);
      if (wrap && fill && i > 0) {
        // A polygon keeps its longitudes continuous, so it is filled as one piece.
        x += 360 * Math.rint((px - x) / 360);
      } else if (wrap && !slots && i > 0 && Math.abs(x - px) > 180) {
        // The line jumps across the edge of the map: it ends at the point taken one turn over,
        // and the saved part runs from the previous point taken one turn back to this point.
        double turn = 360 * Math.rint((px - x) / 360);
        project(x + turn, y, z, pt);
        cx[n] = pt[0];
        cy[n++] = pt[1];
        if (csx.length < 2) {
          csx = new double[2];
          csy = new double[2];
        }
        project(px - turn, py, pz, pt);
        csx[0] = pt[0];
        csy[0] = pt[1];
        project(x, y, z, pt);
        csx[1] = pt[0];
        csy[1] = pt[1];
        csave = 2;
        break;
      }
      boolean seen = project(x, y, z, pt);
      // Slot mode writes slot i, not n, and never splits a line.
      if (slots) {
        if (!seen && !keepHidden) pt[0] = pt[1] = 0;
        cx[i] = pt[0];
        cy[i] = pt[1];
        if (seen || keepHidden) n++;
        continue;
      }
      if (!seen && !keepHidden) {
        // Hidden points break a line: leading ones are used up on their own, and a line going
        // out of sight ends at the edge, with the hidden point left for the next call.
        if (n == 0) {
          skipped = true;
          continue;
        }
        // The edge place that project left in pt ends the line; the break leaves this hidden point
        // to begin the next call, where it is skipped as a leading point.
        cx[n] = pt[0];
        cy[n++] = pt[1];
        break;
      }
      // A visible point after leading hidden ones ends the call here, so the next call starts a
      // new line at it.
      if (skipped) break;
      cx[n] = pt[0];
      cy[n++] = pt[1];
      px = x;
      py = y;
      pz = z;
      lo = Math.min(lo, x);
      hi = Math.max(hi, x);
    }
    // cused is i, not n, because of skipped and split points.
    cused = i;
    if (wrap && fill && n > 0) {
      // The part of a polygon past one edge of the map shows again at the other edge.
      double turn = hi > mapMax() ? -360 : lo < mapMin() ? 360 : 0;
      if (turn != 0) {
        if (csx.length < n) {
          csx = new double[n];
          csy = new double[n];
        }
        for (int k = 0; k < n; k++) {
          int o = off + k * dim;
          // The longitudes are rebuilt from the input by the same rules as the main loop: the
          // first moved into the map, the rest kept continuous.
          double x = v.applyAsDouble(o);
          if (k == 0) x = intoMap(x);
          else x += 360 * Math.rint((px - x) / 360);
          px = x;
          project(x + turn, dim > 1 ? v.applyAsDouble(o + 1) : 0, dim > 2 ? v.applyAsDouble(o + 2) : 0, pt);
          csx[k] = pt[0];
          csy[k] = pt[1];
        }
        csave = n;
      }
    }
    return n;
  }

  /** The west edge of the map: the outer range in view 14, else -180. */
  private double mapMin() {
    // View 14 takes its edges from the plot's outer X range, so moving by whole turns may not
    // reach the map there.
    return MP.view == 14 ? MP.orx1 : MPlot.LONGITUDE_DEFAULT_MIN;
  }

  /** The east edge of the map: the outer range in view 14, else 180. */
  private double mapMax() {
    return MP.view == 14 ? MP.orx2 : MPlot.LONGITUDE_DEFAULT_MAX;
  }

  /** Moves a longitude by whole turns into the map, when a move lands inside it. */
  private double intoMap(double x) {
    double a = mapMin(), b = mapMax();
    if (x >= a && x <= b) return x;
    // The least number of whole turns that reaches the near edge. Example with -180..180: 200
    // gives -360*ceil(20/360) = -360, so -160; -540 gives +360, so -180.
    double t = x < a ? 360 * Math.ceil((a - x) / 360) : -360 * Math.ceil((x - b) / 360);
    // When even that turn overshoots, as with a map narrower than a turn, x is kept as it is.
    return (x + t >= a && x + t <= b) ? x + t : x;
  }

  private static boolean inside(double x, double y, double xa, double xb, double ya, double yb) {
    return x >= xa && x <= xb && y >= ya && y <= yb;
  }

  /** Ends a run of pixels as a group when it has any. */
  private static int flush(java.util.List<Pix> groups, int[] gx, int[] gy, int gn) {
    if (gn > 0) {
      // A copy is made because gx and gy are reused for the next run; the 0 returned lets the
      // caller reset the run length in the same statement.
      Pix g = new Pix(gn, 0);
      System.arraycopy(gx, 0, g.x, 0, gn);
      System.arraycopy(gy, 0, g.y, 0, gn);
      g.n = gn;
      groups.add(g);
    }
    return 0;
  }

  /**
   * Clips a segment to a rectangle (Liang-Barsky). seg receives the visible part, or NaN when
   * none is; the return value is true when the whole segment is visible.
   */
  private static boolean clip(double x0, double y0, double x1, double y1, double xa, double xb, double ya,
      double yb, double[] seg) {
    double t0 = 0, t1 = 1, dx = x1 - x0, dy = y1 - y0;
    double[] p = {-dx, dx, -dy, dy};
    double[] q = {x0 - xa, xb - x0, y0 - ya, yb - y0};
    for (int k = 0; k < 4; k++) {
      // A segment parallel to one side lies wholly outside when its start is outside that side.
      if (p[k] == 0) {
        if (q[k] < 0) {
          seg[0] = Double.NaN;
          return false;
        }
      } else {
        double r = q[k] / p[k];
        // An entering side (p < 0) raises t0, and a leaving side lowers t1. Example: x from -10 to
        // 10 with xa = 0: p = -20, q = -10, so t0 = 0.5 and the part starts at x = 0.
        if (p[k] < 0) t0 = Math.max(t0, r);
        else t1 = Math.min(t1, r);
      }
    }
    if (t0 > t1) {
      seg[0] = Double.NaN;
      return false;
    }
    seg[0] = x0 + t0 * dx;
    seg[1] = y0 + t0 * dy;
    seg[2] = x0 + t1 * dx;
    seg[3] = y0 + t1 * dy;
    // True only when neither end was cut.
    return t0 == 0 && t1 == 1;
  }
}
