/*
 * Turns a data file into drawn lines on an MPlot and answers the plot's questions about them. A
 * caller sets a file, then calls getData over and over. Each call reads the whole file or one
 * frame, and process casts the data to doubles in raw. update then maps raw through the plot mode
 * into ybuf, and into xbuf as well in mode 6. rescale and findFullRange derive the current and
 * full ranges from those buffers and the file's axes, and draw renders ybuf through the plot.
 * needRefresh and needsRescale carry changes to the plot, while the enable bits, colour map and
 * line drive both the drawing and the reply-driven layer menu.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.Font;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import nxm.sys.inc.Drawable;
import nxm.sys.inc.ListFile;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.PredicateType;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.prim.plot;

/**
 * A layer of an MPlot. The plain layer draws a 1-D (type 1000) or framed (type 2000) data
 * file as a line through the plot's drawing services; its subclasses draw other kinds of data
 * (tracks, shapes, groups of drawables) and reuse its state, ranges, enable bits and menu.
 */
public class Layer implements Drawable, MessageHandler {

  /** The names of the enable bits, in bit order. */
  static final String ENABLE_LIST = "Global,Labels,BStore";
  /** The items of the layer menu. */
  static final String MENU_LIST = "Rename,Delete,Enable,Scale,Line,Symbol,Surface,Feature,Color,Colors,ColorMap,Query,Effects";
  /** The names of the line types, in bit order (see {@link Line}). */
  static final String LINE_LIST = "Line,Points,Circles,Fill,Drop,Symbols";

  /** The pick distance returned when nothing selectable is near (exceeds any squared pick radius). */
  public static final int HIDDEN_PIXEL_DIST = Integer.MAX_VALUE;
  /** Margin factor applied to the range of 3-D graph views (view 15). */
  public static double threeDGraphMarginFactor = 1.1;
  /** Debug bits of the layers (1 = print point handling). */
  public static int debugMask = 0;

  /** The layer name (upper case once added to a plot). */
  public String name;
  /** The plot this layer draws on. */
  public MPlot MP;
  /** The line this layer draws with. */
  public Line line;
  /** The file plotted, or null. */
  public PlotFile pf;
  /** The file type class: 1 = 1-D, 2 = framed, 5 = records. */
  public int typeClass;
  /** Enable bits: 1 visible, 2 labels, 4 drawn into the backing store. */
  public int enable = 7;
  /** Set when this layer must be drawn again. */
  public boolean needRefresh = true;
  /** Set when this layer's range changed and the plot should rescale. */
  public boolean needsRescale;
  /** Set when the layer has a Z axis. */
  public boolean zaxis;
  /** Set while the layer was reset for a full drawing. */
  public boolean isReset;
  /** Set when the file is a pipe (realtime data). */
  public boolean realtime;
  /** Set when the file is read a frame (page) at a time. */
  public boolean isPaged;
  /** The scale bits this layer takes part in when the plot autoscales. */
  public int scaleable = -1;
  /** The number of elements held (file size or slot count). */
  public int size;
  /** The number of values currently plotted. */
  public int ndata;
  /** The frame (page) length in elements. */
  public int frame;
  /** The data buffer last read. */
  public Data data;
  /** The active time of the layer, or 0. */
  public double time;
  /** The layer colour map. */
  public Color[] colors;
  /** Current range. */
  public double x1, x2, y1, y2, z1, z2;
  /** Amplitude range. */
  public double a1, a2;
  /** Full range of the file. */
  public double fx1, fx2, fy1, fy2, fz1, fz2;
  /** Abscissa and ordinate axes. */
  public double xstart, xdelta = 1, ystart, ydelta = 1, zstart, zdelta = 1;
  /** Set when the layer sends SELECT/DESELECT messages. */
  public boolean sendSelectMessages = true;
  /** The handler the SELECT/DESELECT messages go to (the plot owner's handler). */
  public MessageHandler mwMsgHandler;
  /** Pick radius in pixels, and its square. */
  public int pixelMaxDist = 5, pixelMaxDistSquared = 25;
  /** Squared pixel distance of a direct hit. */
  public int pixelDirectDistSquared = 4;
  /** Set when Features added to this layer are kept by it. */
  public boolean layFeaturesSupport;
  /** The layer's own Feature, or null. */
  public Feature feature;
  /** The Features kept by this layer, by name (layers with {@link #layFeaturesSupport}). */
  protected Map<String, Feature> layFeatures = new LinkedHashMap<>();
  /** The groups of the Features kept by this layer, made when first needed. */
  protected FeatureGroupMap featureGroups;
  /** Fonts for cluster labels (see {@link #setClusterFontSizes()}). */
  public Font clusterFont, clusterSmallFont;

  /** The units of the axes (from the file). */
  protected int xunits, yunits, zunits;
  /** The owning primitive. */
  protected plot owner;
  /** The name of the parent LayerDrawable, or null. */
  protected String group;
  /** The plotted values (after the plot mode) and the abscissa of each when needed. */
  protected double[] ybuf, xbuf;
  /** Raw values (interleaved re,im for complex data). */
  protected double[] raw;
  /** Set when the raw data is complex. */
  protected boolean complex;
  /** Set when time-aligned to the base layer. */
  protected boolean timeAlign;
  /** Set when the plot's Z bounds apply instead of the layer's. */
  protected boolean useMPlotZMin, useMPlotZMax;
  /** Number of buffers averaged by autoscale (0 = off). */
  protected int autoscaleBuffersMaxActive;

  /** Creates a plain layer. */
  public Layer() {
    this("LAYER");
  }

  /**
   * Creates a layer of a type.
   * @param type the type, also the default name
   */
  public Layer(String type) {
    name = type;
    line = new Line(this);
    colors = MColor.getColorMap(1, 16);
  }

  /**
   * Initialises the layer for a plot primitive, with the default enable bits.
   * @param p the plot primitive that owns the layer
   * @param name the layer name
   */
  public void init(plot p, String name) {
    init(p, name, 0, null);
  }

  /**
   * Initialises the layer for a plot primitive.
   * @param p the plot primitive that owns the layer
   * @param name the layer name
   * @param opts the initial enable bits, or 0 to keep the default
   * @param ly a layer whose line, colours and enable bits are copied, or null
   */
  protected void init(plot p, String name, int opts, Layer ly) {
    owner = p;
    // MP stays null when the owner's window is not an MPlot, and most drawing and readout methods
    // then return early.
    if (p != null && p.MW instanceof MPlot) MP = (MPlot) p.MW;
    // Upper-casing here makes "psd" and "PSD" the same layer name; setName stores its name as
    // given.
    if (name != null) this.name = name.toUpperCase();
    if (ly != null) {
      // The line is copied, so later edits to this layer's line leave ly's alone, but the colour
      // map array is shared with ly.
      line = ly.line.copy();
      colors = ly.colors;
      enable = ly.enable;
    }
    // Only positive opts replace the enable bits, so 0, as from the two-argument init, keeps the
    // default 7 or the bits copied from ly.
    if (opts > 0) enable = opts;
  }

  /**
   * Sets the file to plot: its type class, size, axes and units.
   * @param pf the file
   */
  public void setFile(PlotFile pf) {
    this.pf = pf;
    // A null file only clears pf and leaves the earlier size, axes and type class as they were.
    if (pf == null) return;
    size = (int) pf.getSize();
    xstart = pf.getXStart();
    xdelta = pf.getXDelta();
    xunits = pf.getXUnits();
    // frame defaults to the whole file, so a 1-D file is read in one piece; a framed file replaces
    // it with its subsize, so a subsize of 1024 makes getData read 1024 elements at a time.
    frame = size;
    if (pf instanceof DataFile) {
      DataFile df = (DataFile) pf;
      typeClass = df.typeClass;
      realtime = df.isPipe();
      complex = df.getFormatMode() == 'C';
      yunits = df.getYUnits();
      if (typeClass == 2) {
        frame = df.getSubSize();
        ystart = df.getYStart();
        ydelta = df.getYDelta();
        isPaged = true;
      }
      // Pipes are always read a frame at a time, whatever their type class.
      if (realtime) isPaged = true;
    }
  }

  /**
   * Sets the file to plot with its layer settings.
   * @param pf the file
   * @param tab the layer settings (COLOR, LINE, SYMBOL), or null
   * @param MA the arguments of the plot command, or null
   * @return true if this layer can plot the file (1-D and framed data files)
   */
  public boolean setFile(PlotFile pf, Table tab, Args MA) {
    setFile(pf);
    if (tab != null) {
      if (tab.get("COLOR") != null) setColor(tab.getS("COLOR"));
      // The LINE names are turned into bits by their place in LINE_LIST, starting from the line's
      // current type bits.
      if (tab.get("LINE") != null) line.setType(Parser.mask(LINE_LIST, tab.getS("LINE"), line.getTypeInt()));
      if (tab.get("SYMBOL") != null) line.setSymbol(tab.getS("SYMBOL"));
    }
    // The settings above are applied whatever the result, which only reports whether the type
    // class is 1 or 2 and the file is a DataFile.
    return (typeClass == 1 || typeClass == 2) && pf instanceof DataFile;
  }

  /**
   * Applies settings by name: a key K calls the layer's public {@code setK(String)}, in any case,
   * such as SHAPENAMES=On for {@code setShapeNames("On")}; without one, a {@code setK} of a number
   * (TLREG=20 for {@code setTLReg(20.0)}) or of the value's own type (a table); a table for a
   * filter of tests, such as VISIBILITYFILTER={NAME=A2}, tests each of its keys for its whole value;
   * a key with no such method is left alone.
   * @param tab the settings
   */
  public void configSet(Table tab) {
    // Each key is matched by reflection against every public method of the runtime class, so
    // setters added by subclasses count as well.
    for (Map.Entry<String,Object> e : tab.entrySet()) {
      Method set = null;
      for (Method m : getClass().getMethods()) {
        Class<?> c = (m.getParameterCount() == 1) ? m.getParameterTypes()[0] : null;
        if (c == null || !m.getName().equalsIgnoreCase("set" + e.getKey())) continue;
        // A one-argument String setter wins at once; otherwise the last matching double, int or
        // instance-of-value setter is kept, in getMethods order, which the JDK does not fix.
        if (c == String.class) {
          set = m;
          break;
        }
        if (c == double.class || c == int.class || c.isInstance(e.getValue())) set = m;
      }
      if (set == null) continue;
      Class<?> c = set.getParameterTypes()[0];
      Object v = e.getValue();
      // A setter whose generic parameter type ends in PredicateType> gets a filter map built from
      // the value, which must be a Table; each key tests string equality with its value, so
      // {NAME=A2} passes only where the NAME string equals "A2".
      if (set.getGenericParameterTypes()[0].getTypeName().endsWith("PredicateType>")) {
        Map<String,PredicateType> filter = PredicateType.getNewPredicateTypeMap();
        for (Map.Entry<String,Object> t : ((Table)v).entrySet()) {
          PredicateType.addKeyFunction(filter, t.getKey(), Convert.o2s(t.getValue())::equals, String.class);
        }
        v = filter;
      }
      try {
        // double setters get the value as a number, and int setters get it rounded to the nearest,
        // so 19.6 gives 20. Other setters get the value, or the filter built above, as it is.
        set.invoke(this, (c == String.class) ? Convert.o2s(v) : (c == double.class) ? (Object)Convert.o2d(v)
            : (c == int.class) ? (Object)(int)Math.round(Convert.o2d(v)) : v);
      } catch (ReflectiveOperationException x) {
        // Reflection failures, including an exception thrown inside the setter, surface as a
        // MidasException naming the layer and the key.
        throw new MidasException("Layer " + name + " can not take " + e.getKey() + ": " + x.getCause());
      }
    }
  }

  /** @return the file plotted, or null */
  public PlotFile getFile() {
    return pf;
  }

  /** @param data the data buffer to process */
  public void setData(Data data) {
    this.data = data;
  }

  /** @param size the number of elements to hold */
  public void setSize(int size) {
    this.size = size;
  }

  /**
   * Reads the next data from the file and processes it: the whole of a 1-D file or of a list
   * file, or the next frame of a framed file or pipe.
   * @param mode the read mode (unused by the plain layer)
   * @return 1 if new data was read, 0 if none was ready, -1 at the end of the file
   */
  public int getData(int mode) {
    // A list file is read whole and once: after the first call data is set, and later calls return
    // 0 for as long as data stays non-null.
    if (pf instanceof ListFile) return (data == null && pf.isOpen()) ? readRows((ListFile) pf) : 0;
    if (!(pf instanceof DataFile) || !pf.isOpen()) return 0;
    DataFile df = (DataFile) pf;
    // A paged read takes one frame, and at least one element even when frame is 0; other reads
    // take the whole file.
    int n = isPaged ? Math.max(1, frame) : (int) df.getSize();
    // A non-paged file whose values were already converted into raw is not read again, so a 1-D
    // file is read once until clear nulls raw.
    if (!realtime && !isPaged && raw != null) return 0;
    if (n <= 0) return 0;
    Data d = df.getDataBuffer(n);
    int got = df.read(d, n);
    if (got < 0) {
      // At the end of a paged file that is not a pipe, the read position goes back to 0, so the
      // next call starts again at the first frame; a pipe just reports -1.
      if (isPaged && !realtime && df.getSize() > 0) df.seek(0);
      return -1;
    }
    // Zero elements means nothing is ready yet, and data and the plotted values stay as they were.
    if (got == 0) return 0;
    // The buffer is trimmed to what was read, so a short last frame plots only its own elements.
    d.setSize(got);
    if (df.isRecordBased()) d.setRecLength(df.getRecLength());
    data = d;
    process();
    return 1;
  }

  /**
   * Packs the rows of a list file into the data buffer, a record a row, each field in its format
   * (SD a number, else text as wide as its format) after the fields before it, and processes them.
   * @param lf the list file
   * @return 1
   */
  private int readRows(ListFile lf) {
    int n = lf.getNumberOfRows();
    int len = 0;
    // The record length is the sum of the field widths from Data.getBPA, and a field whose
    // definition has no FORMAT counts as XA.
    for (int i = 0; i < lf.getRecordDefCount(); i++) len += Data.getBPA(lf.getRecordDef(i).getS("FORMAT", "XA"));
    Data d = new Data("SB", 0);
    d.setRecLength(len);
    d.setSize(n);
    // off runs on across rows without a reset, so row r's fields start at r times the record
    // length and the whole table becomes one packed buffer.
    for (int r = 0, off = 0; r < n; r++) {
      Table row = lf.getDataTable(r);
      for (int i = 0; i < lf.getRecordDefCount(); i++) {
        Table def = lf.getRecordDef(i);
        String fmt = def.getS("FORMAT", "XA");
        String v = row.getS(def.getS("NAME"), "").trim();
        // A format whose second letter is D is packed as a double, with an empty cell packed as
        // NaN; any other format is packed as text of that format's width.
        if (fmt.charAt(1) == 'D') d.packD(off, v.isEmpty() ? Double.NaN : Convert.s2d(v));
        else d.packS(off, Data.getBPA(fmt), v);
        off += Data.getBPA(fmt);
      }
    }
    data = d;
    process();
    return 1;
  }

  /** Converts the data buffer into the values plotted, by the plot's mode. */
  public void process() {
    // The layer is flagged for rescale on any new data, even for type classes that the plain layer
    // does not plot.
    if (data == null) return;
    needsRescale = true;
    // Only type classes 1 and 2 are cast into raw and plotted here; other type classes stop after
    // the flag.
    if (typeClass != 1 && typeClass != 2) return;
    raw = data.castD(true);
    // update maps raw into ybuf before refresh marks the layer and asks the plot to redraw.
    update();
    refresh();
  }

  /** Re-evaluates the plotted values after a change of the plot's view or mode. */
  public void update() {
    // Without raw there is nothing to map, so the earlier ybuf stays.
    if (raw == null) return;
    int mode = (MP != null) ? MP.mode : 0;
    // Complex raw holds re,im pairs, so n is half its length; 2048 doubles give 1024 points.
    int n = complex ? raw.length / 2 : raw.length;
    ybuf = new double[n];
    // Only mode 6 plots against the real parts, so only then is xbuf made. In every other mode
    // xbuf becomes null, and other methods test that to tell mode 6 apart.
    xbuf = (mode == 6) ? new double[n] : null;
    // For re 3 and im 4: mode 1 gives 5, mode 2 atan2(4,3) of about 0.927, mode 4 gives 4, mode 7
    // 10·log10(25) of about 13.98, and mode 8 20·log10(5), also about 13.98. For real data im is
    // 0, so mode 4 gives 0.
    for (int i = 0; i < n; i++) {
      double re = complex ? raw[2 * i] : raw[i];
      double im = complex ? raw[2 * i + 1] : 0;
      double mag2 = re * re + im * im;
      double v;
      switch (mode) {
        case 1: v = Math.sqrt(mag2); break;
        case 2: v = Math.atan2(im, re); break;
        case 4: v = im; break;
        case 5: v = complex ? im : re; break;
        case 6: v = im; xbuf[i] = re; break;
        // The 1e-20 floor keeps log10 finite when a value is 0, giving -200 in mode 7 and -400 in
        // mode 8 rather than -Infinity.
        case 7: v = 10 * Math.log10(Math.max(mag2, 1e-20)); break;
        case 8: v = 20 * Math.log10(Math.max(Math.sqrt(mag2), 1e-20)); break;
        // Mode 0 shows the magnitude of complex data and the value itself of real data; any mode
        // not listed falls back to the real part.
        case 0: v = complex ? Math.sqrt(mag2) : re; break;
        default: v = re;
      }
      ybuf[i] = v;
    }
    ndata = n;
    needRefresh = true;
  }

  /**
   * Gets the value at an abscissa.
   * @param x the abscissa
   * @return the plotted value of the nearest element
   */
  public double getNearestYValue(double x) {
    // The index is the nearest element, found by rounding (x - xstart) / xdelta: xstart 0, xdelta
    // 0.5 and x 1.3 give 2.6, so ybuf[3]. ybuf must be set, and x must lie within the plotted
    // data.
    int i = (int) Math.round((x - xstart) / xdelta);
    return ybuf[i];
  }

  /**
   * Gets the position along the time axis for a time.
   * @param t the time, in seconds since 1950
   * @return the abscissa (1-D) or ordinate (framed) of that time, relative to the file start
   */
  public double getPosAtTime(double t) {
    // Without a DataFile the time is returned unchanged.
    if (!(pf instanceof DataFile)) return t;
    DataFile df = (DataFile) pf;
    // The position is the offset in seconds from the file's time code, so a time 30 seconds after
    // it gives 30.
    return t - df.getTimeCode();
  }

  /**
   * Draws the data between two abscissas (a DATA Feature).
   * @param lin the line to draw with
   * @param xa the first abscissa
   * @param xb the last abscissa
   * @return the number of points drawn, or -1 if nothing was drawn
   */
  public int drawDataSegment(Line lin, double xa, double xb) {
    // Only plain 1-D data that is not in mode 6 is drawn, and only on a plot that has a graphics
    // context.
    if (ybuf == null || xbuf != null || typeClass != 1 || MP == null || MP.gc == null) return -1;
    // The index range is widened outward with floor and ceil, then clamped to the data, and the
    // order of xa and xb does not matter. With xstart 0 and xdelta 1, xa 2.3 and xb 4.1 give i1 2
    // and i2 5, so four points are drawn starting at abscissa 2.
    int i1 = Math.max(0, (int) Math.floor((Math.min(xa, xb) - xstart) / xdelta));
    int i2 = Math.min(ndata - 1, (int) Math.ceil((Math.max(xa, xb) - xstart) / xdelta));
    // A segment lying wholly outside the data leaves i2 below i1, and nothing is drawn.
    if (i2 < i1) return -1;
    int n = i2 - i1 + 1;
    MP.drawLine(ybuf, i1, 1, n, lin, xstart + i1 * xdelta, xdelta);
    return n;
  }

  /** @return true if the range changed since the last rescale */
  public boolean getNeedsRescale() {
    return needsRescale;
  }

  /** Finds the amplitude range of the plotted values (a1, a2), and the Y range with it. */
  public void findRange() {
    // Without plotted values the range is left as it was.
    if (ybuf == null || ndata == 0) return;
    double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
    for (int i = 0; i < ndata; i++) {
      double v = ybuf[i];
      // NaN and infinite values are skipped so they cannot stretch the range; if every value is
      // skipped, lo stays above hi and the old range is kept.
      if (Double.isNaN(v) || Double.isInfinite(v)) continue;
      if (v < lo) lo = v;
      if (v > hi) hi = v;
    }
    if (lo > hi) return;
    a1 = lo;
    a2 = hi;
    // Mode 5 also draws the real parts, so the range takes them in: im within -1..1 and re within
    // 0..3 give a1 -1 and a2 3.
    if (mode() == 5 && complex) {
      for (int i = 0; i < ndata; i++) {
        a1 = Math.min(a1, raw[2 * i]);
        a2 = Math.max(a2, raw[2 * i]);
      }
    }
    y1 = a1;
    y2 = a2;
  }

  /**
   * Finds the current range of the layer (x1..z2); the X range of a 1000/2000 file comes from its
   * abscissa, other layers find theirs in {@link #findRange()}.
   */
  public void rescale() {
    // Clearing the flag first means getNeedsRescale reports false until new data or an axis change
    // sets it again.
    needsRescale = false;
    findRange();
    if (typeClass == 1 || typeClass == 2) {
      // In mode 6 the X range is the span of the real parts.
      if (xbuf != null) {
        x1 = Double.MAX_VALUE;
        x2 = -Double.MAX_VALUE;
        for (int i = 0; i < ndata; i++) {
          x1 = Math.min(x1, xbuf[i]);
          x2 = Math.max(x2, xbuf[i]);
        }
      } else {
        x1 = xstart;
        // Otherwise X spans the abscissa of a frame when paged, or of the points plotted: xstart
        // 0, xdelta 0.5 and 11 points give 0..5. A paged layer spans a whole frame even when the
        // last read was short.
        x2 = xstart + xdelta * Math.max(0, (isPaged ? frame : ndata) - 1);
        // A negative delta runs the axis backward, so the ends are swapped: xstart 10, xdelta -1
        // and 5 points give 6..10.
        if (x1 > x2) {
          double t = x1;
          x1 = x2;
          x2 = t;
        }
      }
    }
    // When set, the plot's Z bounds replace the layer's own Z range.
    if (useMPlotZMin && MP != null) z1 = MP.getZMin();
    if (useMPlotZMax && MP != null) z2 = MP.getZMax();
  }

  /** Finds the full range of the layer's file. */
  public void findFullRange() {
    findFullRange(pf);
  }

  /**
   * Finds the full range of a file: the whole abscissa of the file, the current values.
   * @param pf the file
   */
  public void findFullRange(PlotFile pf) {
    // The full range starts as a copy of the current range, so it only means something after
    // rescale has run, and at most one axis is then widened from the file.
    fx1 = x1;
    fx2 = x2;
    fy1 = y1;
    fy2 = y2;
    fz1 = z1;
    fz2 = z2;
    // A 1-D file that is not in mode 6 takes its X range from the whole file, whatever has been
    // read so far: start 0, delta 2 and 100 elements give 0..198.
    if (pf != null && xbuf == null && typeClass == 1) {
      double e = pf.getXStart() + pf.getXDelta() * Math.max(0, pf.getSize() - 1);
      fx1 = Math.min(pf.getXStart(), e);
      fx2 = Math.max(pf.getXStart(), e);
    } else if (pf != null && typeClass == 2 && frame > 0) {
      double e = ystart + ydelta * Math.max(0, pf.getSize() - 1);
      fy1 = Math.min(ystart, e);
      fy2 = Math.max(ystart, e);
    }
  }

  private int mode() {
    // Mode 0 applies when the layer is not on a plot, as it does in update.
    return (MP != null) ? MP.mode : 0;
  }

  @Override
  public void draw(int mode) {
    // The flags are cleared before any early return, so a subclass that calls super.draw has its
    // refresh state reset even though the drawing below is only for the plain Layer class.
    isReset = false;
    needRefresh = false;
    if (line != null) line.clearNeedRefresh();
    if (getClass() != Layer.class) return;
    if (MP == null || MP.gc == null || ybuf == null || ndata == 0) return;
    // Drawing works on a copy, so the default colour taken from colour map entry 1 when the line
    // has none does not stick to the layer's line.
    Line lin = line.copy();
    if (lin.getColor() == null && colors != null && colors.length > 1) lin.setColor(colors[1]);
    if (lin.getColor() != null) MP.gc.setColor(lin.getColor());
    if (xbuf != null) {
      // In mode 6 the points are interleaved as x,y pairs and drawn with stride 2, so re 1,2 and
      // im 5,6 give 1,5,2,6.
      double[] xy = new double[2 * ndata];
      for (int i = 0; i < ndata; i++) {
        xy[2 * i] = xbuf[i];
        xy[2 * i + 1] = ybuf[i];
      }
      MP.drawLine(xy, 0, 2, ndata, lin);
      return;
    }
    MP.drawLine(ybuf, 0, 1, ndata, lin, xstart, xdelta);
    // Complex data in mode 5 gets a second trace of its real parts in colour map entry 2, over the
    // imaginary parts drawn above.
    if (complex && MP.mode == 5) {
      double[] re = new double[ndata];
      for (int i = 0; i < ndata; i++) re[i] = raw[2 * i];
      Line lre = lin.copy();
      if (colors != null && colors.length > 2) lre.setColor(colors[2]);
      MP.drawLine(re, 0, 1, ndata, lre, xstart, xdelta);
    }
  }

  @Override
  public boolean reset() {
    // Reset only marks the layer; the data is kept and true is always returned.
    isReset = true;
    return true;
  }

  /**
   * Clears the data of the layer.
   * @return true if there was data
   */
  public boolean clear() {
    // The file, data buffer and ranges are kept; because raw becomes null, the next getData on a
    // 1-D file reads it again.
    boolean had = ndata > 0;
    raw = null;
    ybuf = null;
    xbuf = null;
    ndata = 0;
    refresh();
    return had;
  }

  /** Closes the layer and its file. */
  public void close() {
    // Only an open file is closed, so a second call does nothing once the file reports it is
    // closed.
    if (pf != null && pf.isOpen()) pf.close();
  }

  @Override
  public boolean getNeedRefresh() {
    // A change to the line's own settings also asks for a redraw, even when the layer itself is
    // unchanged.
    return needRefresh || (line != null && line.getNeedRefresh());
  }

  @Override
  public void clearNeedRefresh() {
    needRefresh = false;
    if (line != null) line.clearNeedRefresh();
  }

  @Override
  public void refresh() {
    needRefresh = true;
    if (MP != null) MP.refresh();
  }

  @Override
  public void setEnable(int value) {
    // Setting the same bits again causes no redraw.
    if (value == enable) return;
    enable = value;
    refresh();
  }

  @Override
  public void setEnable(String value) {
    // The names in value become bits of ENABLE_LIST (Global 1, Labels 2, BStore 4), starting from
    // the current bits.
    setEnable(Parser.mask(ENABLE_LIST, value, enable));
  }

  @Override
  public int getEnable() {
    return enable;
  }

  @Override
  public String getEnableString() {
    return Parser.mask2s(ENABLE_LIST, enable);
  }

  /**
   * Tests the enable bits as a plot draw pass does.
   * @param mode 0 = visible; above 0 = visible and not in the backing store; below 0 = visible
   *   and in the backing store
   * @return the result of the test
   */
  @Override
  public boolean isEnabled(int mode) {
    // With enable 7, mode 0 gives true, mode 1 gives true xor true, which is false, and mode -1
    // gives false xor true, which is true; with enable 3 those become true, true and false. With
    // bit 1 clear, every mode fails.
    if ((enable & 1) == 0) return false;
    if (mode == 0) return true;
    return (mode > 0) ^ ((enable & 4) != 0);
  }

  /** @return true if the layer is shown */
  public boolean isVisible() {
    return (enable & 1) != 0;
  }

  @Override
  public String getName() {
    return name;
  }

  /** @param name the layer name */
  public void setName(String name) {
    this.name = name;
  }

  /** @return the simple class name of the layer */
  public String getClassName() {
    return getClass().getSimpleName();
  }

  /** @return the name of the parent LayerDrawable, or null */
  public String getGroup() {
    return group;
  }

  /** @param group the name of the parent LayerDrawable, or null */
  public void setGroup(String group) {
    this.group = group;
  }

  @Override
  public Line getLine() {
    return line;
  }

  @Override
  public MPlot getMPlot() {
    return MP;
  }

  @Override
  public void setMPlot(MPlot plot) {
    MP = plot;
  }

  /** @return true if this is the plot's base layer */
  public boolean isBaseLayer() {
    // A layer that is not on a plot is never the base layer.
    return MP != null && MP.isActingBaseLayer(this);
  }

  /** Makes this the plot's base layer. */
  public void makeBaseLayer() {
    if (MP != null) MP.setBaseLayer(this);
  }

  /** @return the view the layer is best shown in (1 = YX) */
  public int getDefaultView() {
    return 1;
  }

  /** @param frame the frame length */
  public void setFrame(int frame) {
    // A frame length of 0 or less is ignored.
    if (frame <= 0) return;
    this.frame = frame;
    refresh();
  }

  /**
   * @param axis 1 = X, 2 = Y
   * @return true if the data is paged along that axis
   */
  public boolean isPaged(int axis) {
    if (!isPaged) return false;
    // Framed data is paged along Y, and other paged data along X.
    return (typeClass == 2) ? axis == 2 : axis == 1;
  }

  /**
   * Sets the abscissa.
   * @param start the start
   * @param delta the delta
   */
  public void setXAxis(double start, double delta) {
    xstart = start;
    xdelta = delta;
    // Only the axis changes; ybuf is not remapped, and the new axis shows at the next rescale and
    // draw.
    needsRescale = true;
    refresh();
  }

  /**
   * Sets the ordinate.
   * @param start the start
   * @param delta the delta
   */
  public void setYAxis(double start, double delta) {
    ystart = start;
    ydelta = delta;
    needsRescale = true;
    refresh();
  }

  /** @return the abscissa start */
  public double getXStart() {
    return xstart;
  }

  /** @return the abscissa delta */
  public double getXDelta() {
    return xdelta;
  }

  /** @return the ordinate start */
  public double getYStart() {
    return ystart;
  }

  /** @return the Z start */
  public double getZStart() {
    return zstart;
  }

  /** @return the X units ID */
  public int getXUnits() {
    return xunits;
  }

  /** @return the Y units ID */
  public int getYUnits() {
    return yunits;
  }

  /** @return the Z units ID */
  public int getZUnits() {
    return zunits;
  }

  /** @param value the active time, in seconds since 1950 */
  public void setTime(double value) {
    time = value;
  }

  /** @return the active time */
  public double getTime() {
    return time;
  }

  /**
   * Gets the time at a pixel.
   * @param px the pixel column
   * @param py the pixel row
   * @return the time, in seconds since 1950, along the layer's time axis
   */
  public double getTime(int px, int py) {
    // Without a plot only the active time can be given.
    if (MP == null) return time;
    // Without a DataFile the X coordinate at the pixel is returned as the time.
    if (!(pf instanceof DataFile)) return MP.getrx(px, py);
    DataFile df = (DataFile) pf;
    // Framed data counts time along Y and other data along X, each as the file time code plus the
    // offset from the axis start: time code T, ystart 0 and a pointer at 2.5 on Y give T + 2.5.
    if (typeClass == 2) return df.getTimeCode() + (MP.getry(px, py) - ystart);
    return df.getTimeCode() + (MP.getrx(px, py) - xstart);
  }

  /**
   * Refines the plot position at a pixel: its time along the layer's time axis.
   * @param px the pixel column
   * @param py the pixel row
   * @param p the position from the plot
   * @return the position used from here on
   */
  public Position getPositionMPlot(int px, int py, Position p) {
    // Only a DataFile with X units ID 1, or framed data, gets a time; otherwise p.t is left as it
    // was.
    if (pf instanceof DataFile && (xunits == 1 || typeClass == 2)) p.t = getTime(px, py);
    return p;
  }

  /**
   * Gets extra readout text for a position.
   * @param mp the position
   * @return the layer name and plotted value at the position's abscissa, or null when off the data
   */
  public String getReadOut(Position mp) {
    // Only plain 1-D layers outside mode 6 that are not the base layer add readout text.
    if (ybuf == null || xbuf != null || typeClass != 1 || isBaseLayer()) return null;
    // The nearest element is found by rounding, as in getNearestYValue, and a position beyond the
    // data gives null.
    int i = (int) Math.round((mp.x - xstart) / xdelta);
    if (i < 0 || i >= ndata) return null;
    return name + " " + ybuf[i];
  }

  /** @return true if time-aligned to the base layer */
  public boolean isTimeAlign() {
    return timeAlign;
  }

  /** @param value true to time-align to the base layer */
  public void setTimeAlign(boolean value) {
    timeAlign = value;
    refresh();
  }

  /** @param value true to take the plot's Z minimum */
  public void setUseMPlotZMin(boolean value) {
    useMPlotZMin = value;
  }

  /** @param value true to take the plot's Z maximum */
  public void setUseMPlotZMax(boolean value) {
    useMPlotZMax = value;
  }

  /** @param n the number of buffers autoscale averages (0 = off) */
  public void setAutoscaleBuffersMaxActive(int n) {
    autoscaleBuffersMaxActive = n;
  }

  /** Prepares the fonts of cluster labels from the plot font. */
  public void setClusterFontSizes() {
    // A 12-point sans-serif font stands in when the plot has no font.
    Font f = (MP != null && MP.font != null) ? MP.font : new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    // A 12-point plot font gives a bold 14 and a plain 10; the small font never goes below 8
    // points, so a 9-point font gives 8.
    clusterFont = f.deriveFont(Font.BOLD, f.getSize2D() + 2);
    clusterSmallFont = f.deriveFont(Font.PLAIN, Math.max(8f, f.getSize2D() - 2));
  }

  /**
   * Keeps a Feature with this layer (layers with {@link #layFeaturesSupport}).
   * @param f the feature
   */
  void addToLayerFeatures(Feature f) {
    // The feature is bound to this layer first. A feature with the same name replaces the earlier
    // one in the map, which keeps the earlier one's place in the order.
    f.setLayer(this);
    layFeatures.put(f.getName(), f);
    refresh();
  }

  /** @return the legend entries of the layers inside this one, or null when it has none */
  public GLegend.Entry[] getLegendSubEntries() {
    return null;
  }

  /**
   * Handles a mouse message on the plot: a click on the plotted data sends SELECT with the
   * layer name to the plot owner's handler.
   * @param msg the message (POINTER, BUTTON, DRAG...)
   * @param type the kind of event (1 click, 2 motion, 4 drag)
   */
  public void processMouseMessage(Message msg, int type) {
    // Only click events (type bit 1) on a visible layer on a plot, with select messages on, are
    // handled; motion and drag pass through.
    if (!isVisible() || MP == null || (type & 1) == 0 || !sendSelectMessages) return;
    // The hit test uses the pick radius in both directions.
    if (!isAtPosition(MP.getPosition(), pixelMaxDist, pixelMaxDist)) return;
    // The handler is looked up once from the plot's owning primitive and kept for later clicks.
    if (mwMsgHandler == null && MP.mh instanceof plot) mwMsgHandler = ((plot) MP.mh).getMessageHandler();
    if (mwMsgHandler != null) mwMsgHandler.processMessage(new Message("SELECT", 0, name, mwMsgHandler, MP.mh));
  }

  /** @param value the line colour by name */
  public void setColor(String value) {
    setColor(MColor.getColor(value));
  }

  /** @param value the line colour by index in the colour map */
  public void setColor(int value) {
    // An index outside the colour map is ignored, with no change and no redraw.
    if (colors != null && value >= 0 && value < colors.length) setColor(colors[value]);
  }

  /** @param value the line colour */
  public void setColor(Color value) {
    line.setColor(value);
    refresh();
  }

  /** @return the line colour */
  public Color getColor() {
    return line.getColor();
  }

  /** @param value a comma-separated list of colours for the colour map */
  public void setColors(String value) {
    // Each name is trimmed, so "red, blue" works, and the map gets as many colours as there are
    // names.
    String[] s = value.split(",");
    Color[] c = new Color[s.length];
    for (int i = 0; i < s.length; i++) c[i] = MColor.getColor(s[i].trim());
    setColorMap(c);
  }

  /** @param value the colour map by name, with as many colours as the current one */
  public void setColorMap(String value) {
    // The count passed is one less than the current map's length, or 16 when there is no map.
    setColorMap(MColor.getColorMap(value, colors != null ? colors.length - 1 : 16));
  }

  /** @param value the colour map by number, with its own number of colours */
  public void setColorMap(int value) {
    setColorMap(value, -1);
  }

  /**
   * @param value the colour map by number
   * @param ncolors the number of colours
   */
  public void setColorMap(int value, int ncolors) {
    setColorMap(MColor.getColorMap(value, ncolors));
  }

  /** @param colors the colour map */
  public void setColorMap(Color[] colors) {
    // The array itself is kept, so a caller that changes it later changes the layer's colours.
    this.colors = colors;
    refresh();
  }

  /**
   * @param msg a warning for the user
   */
  public void warning(String msg) {
    Shell.warning(msg);
  }

  /** Opens the layer menu. */
  public void configure() {
    // The menu's reply comes back to processMessage as LAYER.CFG, carrying the chosen item.
    new GMenu(MP, "Layer.cfg", MENU_LIST, 0, 0, this);
  }

  /**
   * Handles the replies of the layer menu and its prompts.
   * @param msg the reply
   * @return 1 if handled, 0 if not
   */
  @Override
  public int processMessage(Message msg) {
    String n = msg.name;
    // A reply without data is read as empty text.
    String s = (msg.data == null) ? "" : msg.data.toString();
    if (n.equals("LAYER.CFG")) {
      // Each item opens a prompt or menu whose answer comes back as a message named after it and
      // is handled by the branches below; menu items without a branch here return 0.
      if (s.equals("RENAME")) new GPrompt(MP, "Layer.Rename", name, 0, this);
      else if (s.equals("DELETE")) {
        // Delete removes the layer from the plot by name and redraws; the layer's file is not
        // closed here.
        MP.removeLayer(name);
        MP.refresh();
      }
      else if (s.equals("ENABLE")) new GMenu(MP, "Layer.Enable", ENABLE_LIST, enable, 1024, this);
      else if (s.equals("LINE")) new GMenu(MP, "Layer.Line", LINE_LIST, line.getTypeInt(), 1024, this);
      else if (s.equals("SYMBOL")) new GPrompt(MP, "Layer.Symbol", "CROSS", 0, this);
      else if (s.equals("COLOR")) new GPrompt(MP, "Layer.Color", MColor.toString(line.getColor()), 0, this);
      else if (s.equals("COLORS")) new GPrompt(MP, "Layer.Colors", "", 0, this);
      else if (s.equals("COLORMAP")) new GPrompt(MP, "Layer.ColorMap", "", 0, this);
      else if (s.equals("SCALE")) MP.rescale(true);
      else return 0;
    } else if (n.equals("LAYER.RENAME")) {
      // A rename is a remove followed by a re-add under the new text.
      MP.removeLayer(name);
      MP.addLayer(s, this);
    } else if (n.equals("LAYER.ENABLE")) {
      // Menu replies carry the chosen bits in msg.info, not in the text.
      setEnable(msg.info);
    } else if (n.equals("LAYER.LINE")) {
      line.setType(msg.info);
      refresh();
    } else if (n.equals("LAYER.SYMBOL")) {
      line.setSymbol(s);
      // Bit 32 is Symbols, the sixth name in LINE_LIST, so choosing a symbol also turns symbol
      // drawing on and keeps the other line types.
      line.setType(line.getTypeInt() | 32);
      refresh();
    } else if (n.equals("LAYER.COLOR")) {
      setColor(s);
    } else if (n.equals("LAYER.COLORS")) {
      setColors(s);
    } else if (n.equals("LAYER.COLORMAP")) {
      // A positive number is taken as a colour map number, cut to an integer, and anything else as
      // a map name; both go through the name form, so 3.7 becomes "3".
      setColorMap(Convert.o2d(s) > 0 ? Integer.toString((int) Convert.o2d(s)) : s);
    } else {
      return 0;
    }
    return 1;
  }

  @Override
  public double getXMin() {
    return x1;
  }

  @Override
  public double getXMax() {
    return x2;
  }

  @Override
  public double getYMin() {
    return y1;
  }

  @Override
  public double getYMax() {
    return y2;
  }

  @Override
  public double getZMin() {
    return z1;
  }

  @Override
  public double getZMax() {
    return z2;
  }

  /** @return the least X of the current range */
  public double getX1() {
    return x1;
  }

  /** @return the greatest X of the current range */
  public double getX2() {
    return x2;
  }

  /** @return the least Y of the current range */
  public double getY1() {
    return y1;
  }

  /** @return the greatest Y of the current range */
  public double getY2() {
    return y2;
  }

  @Override
  public boolean isAtPosition(Position pos, int dpx, int dpy) {
    // Only plain 1-D data outside mode 6 can be hit.
    if (ybuf == null || xbuf != null || typeClass != 1 || MP == null) return false;
    int i = (int) Math.round((pos.x - xstart) / xdelta);
    if (i < 0 || i >= ndata) return false;
    // The hit is the vertical gap at the nearest element, turned into pixels with the magnitude of
    // the plot's myy. A gap of 0.2 with myy -20 is 4 pixels, which is within a radius of 5.
    double dy = Math.abs(ybuf[i] - pos.y) * Math.abs(MP.myy);
    return dy <= dpy;
  }
}
