package nxm.sys.libg;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.ShapeFile;
import nxm.sys.lib.Table;
import nxm.sys.prim.plot;

/**
 * LayerShape is a Layer specialized to plot a ShapeFile.  The Shapes in
 * the ShapeFile are either point locations, a polyline, or polygons.
 * Configuration can be made to how they are represented and colored.
 *
 * <p>If the file only contains point locations, those points will be displayed
 * as symbols.  If the file contains polylines, they will be plotted as lines,
 * and polygons will be plotted as outlined, filled polygons.</p>
 *
 * <p>Colors can be changed to an individual color or to a color map, using
 * setColor() or setColorMap().  Each shape uses the same color when plotting
 * its parts.  The setColorTable() method accepts a "POINT" element to color
 * the point locations and a "BORDER" element to color the polygon borders.</p>
 */
public class LayerShape extends Layer
{
  //=========================================================================
  /**
   * Use a single color given by setColor()
   */
  public final static int COLORS_MONOCHROME = 1;

  /**
   * Uses a 5 color palette, skipping the first color of the map
   */
  public final static int COLORS_MOD_5      = 2;

  /**
   * Loops through all but the first color in the palette
   */
  public final static int COLORS_MOD_N      = 3;


  /**
   * Tries to give adjacent shapes different colors, falling back to the
   * last color if no other will work.  Does not take opacity into account.
   */
  public final static int COLORS_MIN_ADJ    = 4;


  /**
   * Uses the dull color for each shape, then uses the regular color for
   * the selected shape(s).
   */
  public final static int COLORS_ON_SELECT = 5;


  /**
   * Default coloring mode, same as COLORS_MIN_ADJ
   */
  public final static int COLORS_DEFAULT = COLORS_MIN_ADJ;



  /**
   * The list of coloring mode values.
   */
  public final static String coloringModes = "Mono,Mod5,ModN,MinAdj,OnSelect";
  //=========================================================================

  //=========================================================================
  /**
   * label country names mode: off
   */
  public final static int COUNTRY_NAMES_OFF  = 1;

  /**
   * label shape names mode: off
   */
  public final static int SHAPE_NAMES_OFF  = 1;

  /**
   * label country names mode: on
   */
  public final static int COUNTRY_NAMES_ON   = 2;

  /**
   * label shape names mode: on
   */
  public final static int SHAPE_NAMES_ON   = 2;

  /**
   * label country names mode: only country names - no shapes
   */
  public final static int COUNTRY_NAMES_ONLY = 3;

  /**
   * label shape names mode: only shape names - no shapes
   */
  public final static int SHAPE_NAMES_ONLY = 3;

  /**
   * Label country names mode values
   */
  static final String countryNameModes = "Off,On,Only";

  //=========================================================================
  public static final Color DEFAULT_BORDER_COLOR = Color.lightGray;
  public static final Color DEFAULT_POINT_COLOR = MColor.getColor(0,75,0);

  private Color colorBorder = DEFAULT_BORDER_COLOR;
  private boolean needsColorUpdate = true;
  private int coloringMode = COLORS_DEFAULT;
  private int contrast = 50;
  private int brightness = 50;
  private int alpha = 255;
  private int selectedIndex = -1;
  private Color[] adjustedColors = null;

  public float[] fbuf;
  public int dim=2;

  //=========================================================================

  private ShapeFile.Shape[] shapes;
  private double[] dtmp = new double[6];

  private ShapeFile sf;
  private Pix pix;
  private ShapePix spix;
  private int maxPixels;
  private String label;
  private double xmin,ymin,xmax,ymax;
  private double lat,lon;
  private double tlreg = 10;
  private int countryNames = 1;
  private int debug = 0;

  private boolean debugCountryNames = false;

  private ArrayList<Integer> selectedIndices = new ArrayList<>();

  // font for country names
  private Font font = null;

  /**
   * Creates a LayerShape that uses the default color map.
   */
  public LayerShape() {
    this(8);
  }

  /**
   * Creates a LayerShape that updates with the given color map.
   */
  public LayerShape(int cmap) {
    super("SHAPE");
    setColorMap(cmap);
  }

  /**
   * Calls super.init() and forces the plot options used for shapes.
   */
  @Override
  protected void init(plot p,String name, int opts, Layer ly) {
    super.init(p,name,opts,ly);

    if (!Theme.getOption(4) || !Theme.getOption(32)) {
      MP.setOptions("+BS");
    }
  }

  /**
   * Returns the default view for shape files.
   */
  @Override
  public int getDefaultView() {
    return 11;
  }

  /**
   * Sets the set of Shapes to plot.  Table variables allowed are LABEL to
   * display, COLOR to use a single color and DEBUG to show plotting info.
   */
  @Override
  public boolean setFile(PlotFile of, Table tab, Args M) {
    if(tab != null) {
      label = tab.getS("LABEL");
      // The presence of a COLOR entry alone selects monochrome; its value is not read here.
      coloringMode = (tab.get("COLOR") != null ? COLORS_MONOCHROME : COLORS_DEFAULT);
      if(label != null)
        tab.remove("LABEL");
      else
        label = "";
      if(tab.get("DEBUG") != null) {
        debug = tab.getL("DEBUG",-1);
        tab.remove("DEBUG");
      }
    } else {
      label = "";
      coloringMode = COLORS_DEFAULT;
    }

    super.setFile(of);
    this.sf = (ShapeFile) of;

    // point shapes
    if(sf.shapeType == 1) {
      // Point files draw crosses, red in monochrome and dark green otherwise, and their default
      // coloring becomes ModN; shape type 3 files also default to ModN, other types keep MinAdj.
      line.setRadius(3);
      line.setSymbol("CROSS");
      line.getSymbol().setSize(4);

      line.setType(33);
      line.setColor(DEFAULT_POINT_COLOR);

      if(coloringMode == COLORS_MONOCHROME)
        line.setColor(Color.RED);

      if(coloringMode == COLORS_DEFAULT)
        coloringMode = COLORS_MOD_N;
    }
    else if(sf.shapeType == 3 &&  coloringMode == COLORS_DEFAULT)
      coloringMode = COLORS_MOD_N;

    // Resetting the cached range and globe center makes the next draw or readout see a changed
    // view and rebuild the ShapePix index.
    xmin = xmax = ymin = ymax = 0;
    lat = lon = -1;
    needsColorUpdate = true;
    return(true);
  }

  /**
   * Gets the set of shapes from the ShapeFile.
   */
  @Override
  public int getData(int nfiles) {
    // Shapes are loaded once; later calls return 0 while ndata is positive.
    if(pf == null || !pf.isOpen() || ndata > 0)
      return(0);

    shapes = sf.getShapes();
    ndata = shapes.length;
    for (int i=0;i<ndata;i++)
      if(shapes[i].maxPartLength > maxPixels) maxPixels = shapes[i].maxPartLength;

    pix = new Pix(maxPixels, 0);
    if(label.length() > 0) {
      String[] labs = sf.dbf.getElementArray(label);
      if(labs != null) {
        // Labels must pair one-to-one with shapes; a count mismatch or missing field clears the
        // label, which turns off point labels, the ShapePix index and readouts.
        if(labs.length != ndata) {
          sf.M.warning("Number of DBF fields " + labs.length +
                       " does not match shapes " + ndata);
          label = "";
        }
        else {
          for (int i=0; i<ndata; i++)
            shapes[i].label = labs[i];
        }
      }
      else {
        sf.M.warning("Could not find label field: " + label);
        label = "";
      }
    }

    needsColorUpdate = true;

    return(1);
  }

  /**
   * Dummy processing step, nothing needs to be done.
   */
  @Override
  public void process() {}

  /**
   * Stores the total x/y range of the ShapeFile, using the y range as
   * the amplitude range.
   */
  @Override
  public void findRange() {
    x1 = sf.x1;
    x2 = sf.x2;
    y1 = sf.y1;
    y2 = sf.y2;

    a1 = y1;
    a2 = y2;
  }

  //=========================================================================
  /**
   * Plots the Shapes using the current color mode and configuration.
   */
  @Override
  public void draw(int type) {

    super.draw(type);

    if(MP.gc == null) return;

    // Colors are recomputed before drawing whenever the mode, map, selection or data has changed.
    if(needsColorUpdate)
      updateColors();

    boolean recalcPolys = false;

    Line lin = line.copy();
    Color color = colors[1];

    if(ndata <= 0) return;


    //
    // don't show names if range is large
    //
    double latLonVreg = Math.min(MP.rx2-MP.rx1, MP.ry2-MP.ry1);
    // Names need mode On or Only, a lat/lon view, and a smaller view span below tlreg; with tlreg
    // 10 a 30 by 20 view shows no names but an 8 by 6 view does.
    boolean countryNamesActive = (countryNames > 1) && MP.isLatLonView() && (latLonVreg < tlreg);
    // In mode Only the names are still placed from the projected points, but no shape outlines are
    // drawn.
    boolean polyPlottingActive = (countryNames != 3);
    String sName = "";
    Pix center = null;

    // The ShapePix index is kept only while a label field is set; getReadOut likewise returns null
    // without one.
    if(label.length() > 0) {

      //
      // new or changed range causes new ShapePix to be built
      //

      if(MP.view == 13 && (lat != MP.viewGeo.lat || lon != MP.viewGeo.lon)) {
        lat = MP.viewGeo.lat;
        lon = MP.viewGeo.lon;
        recalcPolys = true;
      }


      // Any change of the visible range, or in view 13 of the globe center, rebuilds the index;
      // polygon boxes are then re-added as the shapes are drawn below.
      if ((xmin != MP.rx1) || (xmax != MP.rx2) || (ymin != MP.ry1) || (ymax != MP.ry2)) {
        xmin = MP.rx1;
        xmax = MP.rx2;
        ymin = MP.ry1;
        ymax = MP.ry2;
        recalcPolys = true;
      }

      if (recalcPolys) {
        if(debug > 0) {
          System.out.println("Creating new ShapePix, must recalc polys");
        }
        spix = new ShapePix(MP.ix1, MP.iy1, MP.ix2, MP.iy2, ndata, debug);
      }
    }

    for(int ishape=0; ishape<ndata && !MP.cancel; ishape++) {

      ShapeFile.Shape s = shapes[ishape];

      //
      // Country Names
      //
      boolean nameLocReady = false;
      int txtX = 0;
      int txtY = 0;

      boolean thisShapeSupportsName = true;

      if(countryNamesActive) {
        Table sTbl = s.getDataTable();
        if(sTbl != null) {
          sName = sTbl.getS("NAME");

          center = new Pix(1,0);
          // LABEL_X and LABEL_Y take precedence over LONGITUDE and LATITUDE; if NAME or either
          // coordinate is missing, the shape gets no name.
          double sLon = sTbl.getD("LABEL_X", sTbl.getD("LONGITUDE", Double.NaN));
          double sLat = sTbl.getD("LABEL_Y", sTbl.getD("LATITUDE", Double.NaN));
          thisShapeSupportsName = (sName != null) && !Double.isNaN(sLon) && !Double.isNaN(sLat);

          if(thisShapeSupportsName) {
            Position sPos = new Position();
            sPos.setCar(sLon, sLat, 0);
            if(debugCountryNames)
              System.out.println("s pos:" + sPos);
            MP.viewer.rwc2pix(new double[] {sLon, sLat}, 0, 2, 1, center);
          }
        }
      }


      // point shape
      if(s.shapeType == 1) {

        MP.gc.setColor(getColor());

        if(MP.is2D) {
          int ix = MP.getix(s.x1);
          int iy = MP.getiy(s.y1);

          lin.getSymbol().draw(ix,iy,MP.gc);

          if(label.length() > 0 && s.label != null) {
            double vreg = Math.min(MP.rx2-MP.rx1, MP.ry2-MP.ry1);
            if(vreg <= tlreg) {
              int r = lin.getRadius();
              int xoff = 2 + r;
              MP.gc.drawString(s.label, ix + xoff, iy + r);
            }
          }
        }


        if(MP.view == 13 || MP.view == 9) {
          dtmp[0] = s.x1;
          dtmp[1] = s.y1;

          MP.viewer.rwc2pix(dtmp, 0, 3, 1, pix);

          lin.getSymbol().draw(pix.x[0],pix.y[0],MP.gc);

          if(label.length() > 0 && s.label != null) {
            // In views 13 and 9 the span is scaled by 50, so point labels appear only when the
            // smaller span is at most tlreg/50, 0.2 with the default of 10.
            double vreg = 50*Math.min(MP.rx2-MP.rx1, MP.ry2-MP.ry1);
            if(vreg <= tlreg) {
              int r = lin.getRadius();
              int xoff = 2 + r;
              MP.gc.drawString(s.label, pix.x[0] + xoff, pix.y[0] + r);
            }
          }
        }
      }
      // any non-null shape other than a point
      else if(s.shapeType != 0) {
        // The box starts with its minimum above its maximum and is passed through getXYMinMax for
        // every converted chunk of every part, so it covers the whole shape rather than one part.
        int[] bbox = new int[]{1000, 1000, -1000, -1000};

        for(int ipart=0; ipart<s.numParts; ipart++) {
          // parts holds each part's first point index and the last part runs to numPoints; parts
          // {0, 5} with numPoints 12 give parts of 5 and 7 points.
          int j = s.parts[ipart];
          int npts;
          if (ipart<s.numParts-1)
            npts = s.parts[ipart+1]-j;
          else
            npts = s.numPoints - j;

          if(MP.view == 14) {
            // In view 14 longitudes wrap: a shape lying wholly left of the view is still drawn
            // when its start moved right by MPlot.LONGITUDE_RANGE falls left of rx2. These tests
            // use the whole shape's bounds, so all parts of a shape are kept or skipped together.
            if(s.x1 >= MP.rx2 || s.y1 >= MP.ry2 ||
               ((s.x2 <= MP.rx1) && (s.x1 + MPlot.LONGITUDE_RANGE >= MP.rx2)) || s.y2 <= MP.ry1)
              continue;
          }

          else if(MP.is2D) {
            if(s.x1 >= MP.rx2 || s.y1 >= MP.ry2 || s.x2 <= MP.rx1 || s.y2 <= MP.ry1)
              continue;
          }

          else if(MP.view == 13 || MP.view == 9) {
            dtmp[0] = s.x1;
            dtmp[1] = s.y1;
            dtmp[2] = s.x2;
            dtmp[3] = s.y2;
            // Projects two opposite corners of the shape's bounds; if neither lands on screen the
            // other diagonal is tried, and a zero count from both skips the part.
            int i = MP.viewer.rwc2pix(dtmp,0,dim,2,MP.tpix);
            if(i == 0 && dim == 2) {
              dtmp[0] = s.x1;
              dtmp[1] = s.y2;
              dtmp[2] = s.x2;
              dtmp[3] = s.y1;
              i = MP.viewer.rwc2pix(dtmp,0,dim,2,MP.tpix);
            }

            if(i == 0)
              continue;
          }

          // A shape without a color keeps the color used for the previous shape, starting from
          // colors[1]; a colored shape uses its contrast-, brightness- and alpha-adjusted color.
          if(s.getColor() != null) {
            color = adjustedColors[ishape];
          }

          // polygon: bordered, filled if a visible color is set
          if (s.shapeType == 5) {

            lin.setType(1);
            lin.setColor(colorBorder);

            // Polygons always get the border color; the fill is added only when a color exists and
            // alpha is nonzero, so a fully transparent layer draws outlines only.
            if (color != null && alpha != 0) {
              lin.setType(9);
              lin.setFillColor(color);
            }
          }
          else {

            lin.setType(1);
            lin.setColor(color);
          }


          if(MP.view == 14) {
            double[] rwcView = new double[] {MP.rx1, MP.ry1, MP.rx2, MP.ry2};
            // The view shifted one full turn left catches shapes stored with longitudes 360 below
            // the visible range.
            double[] rwcViewShift = new double[] {MP.rx1 - 360d, MP.rx2 - 360d};
            // Points are stored dim values per point, so part start j maps to array offset j*dim;
            // with dim 2, point 5 starts at index 10.
            int off = j*dim;
            while(npts > 0) {

              // Region that the shape lies within
              double[] shapeBounds = new double[] {s.x1, s.y1, s.x2, s.y2};

              if((GeometricUtil.boxIntersect(shapeBounds, rwcView) ||
                    (GeometricUtil.xIntersect(shapeBounds, rwcViewShift)))
                  ) {

                int n = MP.viewer.rwc2pix(s.points,off,dim,npts,pix,lin.isTypeSet(8));
                bbox = pix.getXYMinMax(bbox,n);

                if(polyPlottingActive) {
                  if(MP.xvy) MP.drawPixels(pix.y,pix.x,n,lin);
                  else       MP.drawPixels(pix.x,pix.y,n,lin);
                  // A converted chunk can leave a second saved segment in sx/sy; it is drawn with
                  // the same line and the flag cleared so it is not drawn again.
                  if(pix.save) {
                    if(MP.xvy) MP.drawPixels(pix.sy,pix.sx,pix.n,lin);
                    else       MP.drawPixels(pix.sx,pix.sy,pix.n,lin);
                    pix.save = false;
                  }
                }


                // The name position is looked up once per shape, on the first chunk whose
                // accumulated box yields a placement; a null result is retried on later chunks and
                // parts.
                if(countryNamesActive && thisShapeSupportsName && !nameLocReady) {
                  int[] txtXY = getCountryNamePosition(center, bbox, s, sName);
                  if(txtXY != null) {
                    nameLocReady = true;
                    txtX = txtXY[0];
                    txtY = txtXY[1];
                  }
                }
              }
              // A rwc2pix call may convert only some of the remaining points; pix.off is the count
              // consumed, and the loop relies on it being positive to end.
              npts -= pix.off;
              off +=  dim * pix.off;
            }
          }
          else {
            int off = j*dim;
            while(npts > 0) {

              int n = MP.viewer.rwc2pix(s.points,off,dim,npts,pix);
              bbox = pix.getXYMinMax(bbox,n);

              if(polyPlottingActive) {
                if (MP.xvy)    MP.drawPixels(pix.y, pix.x, n, lin);
                else           MP.drawPixels(pix.x, pix.y, n, lin);


                if (pix.save) {
                  if (MP.xvy) MP.drawPixels(pix.sy, pix.sx, pix.n, lin);
                  else        MP.drawPixels(pix.sx, pix.sy, pix.n, lin);
                }
              }


              if(countryNamesActive && thisShapeSupportsName && !nameLocReady) {
                int[] txtXY = getCountryNamePosition(center, bbox, s, sName);
                if(txtXY != null) {
                  nameLocReady = true;
                  txtX = txtXY[0];
                  txtY = txtXY[1];
                }
              }

              npts -= pix.off;
              off +=  dim * pix.off;
            }
          }
        }

        if(recalcPolys) {
          boolean added = spix.addPoly(bbox, ishape);
          if(added && debug > 0) {
            System.out.println("Added: " + s.label);
          }
        }
      }

      // The name is drawn in the layer line color, not the shape color, and the caller's font and
      // color are restored afterwards.
      if(nameLocReady) {
        // draw name in the line color, restoring the graphics state afterwards
        Color gcColor = MP.gc.getColor();
        Font restoreFont = null;
        if(font != null) {
          restoreFont = MP.gc.getFont();
          MP.gc.setFont(font);
        }
        if (line != null) {
          MP.gc.setColor(line.getColor());
        }
        MP.gc.drawChars(sName.toCharArray(), 0, sName.length(), txtX, txtY);
        if(restoreFont != null) {
          MP.gc.setFont(restoreFont);
        }
        MP.gc.setColor(gcColor);
      }


    }
  }

  /**
   * Returns the pixel text origin {x, y} for a shape's name, or null when the name center lies
   * outside the shape's pixel box, the box is off screen, or a shifted text box does not fit
   * inside the shape.
   */
  private int[] getCountryNamePosition(Pix center, int[] bbox, ShapeFile.Shape s, String sName) {

    if(debugCountryNames)
      System.out.println("LayerShape.getCountryNamePosition center:"
              + center.x[0] + "," + center.y[0] + " bbox:" + Arrays.toString(bbox) );

    // The left edge of the box is inclusive; the other three edges are exclusive.
    boolean labelingOk = ((center.x[0] >= bbox[0]) && (center.x[0] < bbox[2]));
    labelingOk = labelingOk && (center.y[0] > bbox[1]) && (center.y[0] < bbox[3]);
    if(labelingOk) {
      if(debugCountryNames)
        System.out.println("Shape name 'Ideal Location' is within this polygon's bbox");


      // verify region overlaps region of view - if so, we can place label within the polygon's bbox
      labelingOk = (bbox[0] < MP.ix2) && (bbox[2] > MP.ix1);
      labelingOk = labelingOk && (bbox[1] < MP.iy2) && (bbox[3] > MP.iy1);
      if(labelingOk) {
        if(debugCountryNames)
          System.out.println("This polygon's bbox overlaps with view range - MP.ix1:"
                  + MP.ix1 + " MP.ix2:" + MP.ix2 + " iy1:" + MP.iy1 + " iy2:" + MP.iy2);

        // estimate the box region for the text from the character size

        int nameHalfWidth = (sName.length() * MP.tw / 2);
        // Text size is estimated from the character cell: a 4-letter name with tw 8 and th 12
        // gives half sizes 16 and 6, so centered at (200, 100) the box spans x 184..216 and y
        // 94..106.
        int nameHalfHeight = (MP.th / 2);

        int xL = center.x[0] - nameHalfWidth;
        int yB = center.y[0] - nameHalfHeight;
        int xR = center.x[0] + nameHalfWidth;
        int yT = center.y[0] + nameHalfHeight;

        // if text region falls outside of iregion, shift text region so that we can stay in bounds, but keep center
        boolean notShifted = true;
        // When the text would cross the view edge, it is recentered on the part of the shape's box
        // inside the view, one axis at a time.
        if((xR > MP.ix2) || (xL < MP.ix1)) {
          int six1 = Math.max(MP.ix1, bbox[0]);
          int six2 = Math.min(MP.ix2, bbox[2]);
          xL = ((six2 - six1) / 2) + six1 - nameHalfWidth;
          xR = xL + (2 * nameHalfWidth);
          notShifted = false;
        }

        if((yT > MP.iy2) || (yB < MP.iy1)) {
          int siy1 = Math.max(MP.iy1, bbox[1]);
          int siy2 = Math.min(MP.iy2, bbox[3]);
          yB = ((siy2 - siy1) / 2) + siy1 - nameHalfHeight;
          yT = yB + (2 * nameHalfHeight);
          notShifted = false;
        }

        // verify that the corners of the shifted text box fall inside the shape
        boolean adjustmentWorked = false;
        // An unshifted box is accepted without testing the shape; a shifted one is tested by
        // converting its corners back to world coordinates.
        if(!notShifted) {
          MPoint txtPtBL = new MPoint(xL, yB);
          double[] txtBLRWC = new double[3];

          MP.viewer.pix2rwc(txtPtBL, txtBLRWC);
          Position txtBLPos = new Position();

          if (debugCountryNames) {
            System.out.println("Real World Coordinate for name:" + Arrays.toString(txtBLRWC));
          }
          txtBLPos.setGeoLLA(txtBLRWC);
          boolean okayBL = s.contains(txtBLPos);


          MPoint txtPtTR = new MPoint(xR, yT);
          double[] txtTRRWC = new double[3];
          MP.viewer.pix2rwc(txtPtTR, txtTRRWC);
          Position txtTRPos = new Position();
          if (debugCountryNames) {
            System.out.println("Real World Coordinate for name:" + Arrays.toString(txtTRRWC));
          }
          txtTRPos.setGeoLLA(txtTRRWC);
          boolean okayTR = s.contains(txtTRPos);

          // Both corners inside accepts the box; exactly one inside tries a box built from the
          // inside corner; neither inside returns null.
          if (okayBL && okayTR) {
            adjustmentWorked = true;
          } else if (okayBL || okayTR) {
            // try to see if it can fit one textbox width to the left or right of center
            if (!okayBL) {
              xL = xR;
              yB = yT;
              xR += nameHalfWidth;
              yT += nameHalfHeight;
              txtPtTR = new MPoint(xR, yT);
              txtTRRWC = new double[3];
              MP.viewer.pix2rwc(txtPtTR, txtTRRWC);
              txtTRPos = new Position();
              if (debugCountryNames) {
                System.out.println("Real World Coordinate for name:" + Arrays.toString(txtTRRWC));
              }
              txtTRPos.setGeoLLA(txtTRRWC);
              adjustmentWorked = s.contains(txtTRPos);
            } else {
              xR = xL;
              yB = yT;
              xL -= nameHalfWidth;
              yB -= nameHalfHeight;
              txtPtBL = new MPoint(xL, yB);
              txtBLRWC = new double[3];
              MP.viewer.pix2rwc(txtPtBL, txtBLRWC);
              txtBLPos = new Position();
              if (debugCountryNames) {
                System.out.println("Real World Coordinate for name:" + Arrays.toString(txtBLRWC));
              }
              txtBLPos.setGeoLLA(txtBLRWC);
              adjustmentWorked = s.contains(txtBLPos);
            }
          }
        }
        if(notShifted || adjustmentWorked) {
          if(debugCountryNames)
            System.out.println("Shape name placed - txtx:" + xL + " txty:" + yB + " name:" + sName);
          // The returned y is the lower-valued edge yB, which Graphics.drawChars uses as the text
          // baseline.
          return new int[] {xL, yB};
        }
      }
    }
    return null;
  }


  // applies contrast, brightness and alpha to each shape's color
  private void updateAdjustedColors() {

    // Expects adjustedColors sized to the shapes and every shape colored, as updateColors sets up;
    // without shapes, or before updateColors has run, the work is deferred by setting the update flag.
    if(shapes == null || adjustedColors == null) {
      needsColorUpdate = true;
      return;
    }

    for(int i=0; i<shapes.length; i++) {
      Color c = shapes[i].getColor();
      int rgb = c.getRGB();
      int x = MColor.adjustColor(rgb, contrast, brightness, alpha, false);
      // The true flag keeps the alpha bits produced by adjustColor.
      adjustedColors[i] = new Color(x, true);
    }
  }

  public double getTLReg() {
    return tlreg;
  }

  public void setTLReg(double value) {
    tlreg = value;
    this.refresh();
  }

  /**
   * Returns the label of the shape at the given location, or null if none.
   */
  @Override
  public String getReadOut(Position mp) {
    boolean recalcPolys = false;

    if(label.length() == 0 ||  spix == null || ndata <= 0)
      return(null);

    if(MP.view == 13 && (lat != MP.viewGeo.lat || lon != MP.viewGeo.lon)) {
      lat = MP.viewGeo.lat;
      lon = MP.viewGeo.lon;
      recalcPolys = true;
    }

    if ((xmin != MP.rx1) || (xmax != MP.rx2) || (ymin != MP.ry1) || (ymax != MP.ry2)) {
      xmin = MP.rx1;
      xmax = MP.rx2;
      ymin = MP.ry1;
      ymax = MP.ry2;
      recalcPolys = true;
    }

    if (recalcPolys) {
      if(debug > 0) {
        System.out.println("getReadOut: Creating new ShapePix, must recalc polys");
      }
      spix = new ShapePix(MP.ix1, MP.iy1, MP.ix2, MP.iy2, ndata, debug);
      for(int ishape=0; ishape<ndata; ishape++) {

        ShapeFile.Shape s = shapes[ishape];
        // skip point and null shapes
        if(s.shapeType == 1 || s.shapeType == 0)
          continue;


        int[] bbox = new int[]{0, 0, 0, 0};

        for(int ipart=0; ipart<s.numParts; ipart++) {
          int j = s.parts[ipart];
          int npts;
          if (ipart<s.numParts-1)
            npts = s.parts[ipart+1]-j;
          else
            npts = s.numPoints - j;

          if(MP.is2D) {
            if(s.x1 >= MP.rx2 || s.y1 >= MP.ry2 || s.x2 <= MP.rx1 || s.y2 <= MP.ry1)
              continue;
          }

          else if(MP.view == 13 || MP.view == 9) {
            dtmp[0] = s.x1;
            dtmp[1] = s.y2;
            dtmp[2] = s.x2;
            dtmp[3] = s.y1;
            int i = MP.viewer.rwc2pix(dtmp,0,dim,2,MP.tpix);
            if(i == 0 && dim == 2) {
              dtmp[0] = s.x1;
              dtmp[1] = s.y2;
              dtmp[2] = s.x2;
              dtmp[3] = s.y1;
              i = MP.viewer.rwc2pix(dtmp,0,dim,2,MP.tpix);
            }
            if(i == 0)
              continue;
          }
          int off = j*dim;
          while(npts > 0) {
            int n = MP.viewer.rwc2pix(s.points,off,dim,npts,pix);
            bbox = pix.getXYMinMax(bbox,n);
            npts -= pix.off;
            off +=  dim * pix.off;
          }
        }
        boolean added = spix.addPoly(bbox, ishape);
        if(added && debug > 0) {
          System.out.println("Added: " + s.label);
        }
      }
    }

    // In view 13 the position is taken as lon/lat, otherwise as x/y.
    if(MP.view == 13)
      {dtmp[0] = mp.lon; dtmp[1] = mp.lat;}
    else
      {dtmp[0] = mp.x;   dtmp[1] = mp.y;}

    MPoint pt = new MPoint();

    MP.viewer.rwc2pix(dtmp, pt);

    if(debug > 2)
      System.out.println("GetReadOut Point  [ " + mp + " ] = [" + pt.x + "," + pt.y + "]");

    // Returns the label of the first shape in file order with any part whose projected outline
    // contains the point.
    for(int i=0; i<shapes.length; i++) {
      ShapeFile.Shape s = shapes[i];
      if(debug > 2)
        System.out.println("checking : " + s.label);
      for(int ipart=0; ipart<s.numParts; ipart++) {
        int j = s.parts[ipart];
        int npts;
        if (ipart<s.numParts-1)
          npts = s.parts[ipart+1]-j;
        else
          npts = s.numPoints - j;

        int off = j*dim;
        int n = MP.viewer.rwc2pix(s.points,off,dim,npts,pix);
        Polygon p = new Polygon(pix.x,pix.y,n);
        if(p.contains(pt.x, pt.y)) return(s.label);
      }
    }

    return(null);
  }

  private void updateColors() {
    // With alpha 0 nothing is recomputed and the flag stays set, so colors are rebuilt on the
    // first draw after alpha becomes nonzero.
    if(shapes == null || !needsColorUpdate || alpha == 0) return;

    switch(coloringMode) {

      //
      // use same color for each shape
      //
      case COLORS_MONOCHROME:
        for(int i=0; i<shapes.length; i++)
          shapes[i].setColor(colors[1]);
        break;

      //
      // cycle through colors 1 to 5 of the map
      //
      case COLORS_MOD_5:
        // Needs at least six map entries; shape 7 gets colors[3].
        for(int i=0; i<shapes.length; i++)
          shapes[i].setColor(colors[(i % 5) + 1]);
        break;

      //
      // loop through all but the very dull color (1st of map)
      //
      case COLORS_MOD_N:
        // Needs at least two map entries; with nine entries n is 8 and shapes cycle through
        // colors[1] to colors[8].
        int n = colors.length - 1;
        for(int i=0; i<shapes.length; i++)
          shapes[i].setColor(colors[(i % n) + 1]);
        break;

      //
      // try and color them differently
      //
      case COLORS_MIN_ADJ:
        updateAdjColors();
        break;

     case COLORS_ON_SELECT:
       // Every shape first gets the dull colors[0]; selectedIndex -2 means the list in
       // selectedIndices is used instead of one index, and out-of-range indices are ignored.
       for(int i=0; i<shapes.length; i++)
          shapes[i].setColor(colors[0]);
       // highlight the selected shape(s)
       if(selectedIndex >= 0 && selectedIndex < shapes.length)
         shapes[selectedIndex].setColor(colors[1]);
       else if(selectedIndex == -2) {
         for(int index : selectedIndices) {
           if(index >= 0 && index < shapes.length)
             shapes[index].setColor(colors[1]);
         }
       }
       break;

      default:
        warning("LayerShape: Unknown coloring mode given (" +
                coloringMode + "), using default.");
        // The default is a known mode, so the recursive call ends.
        coloringMode = COLORS_DEFAULT;
        updateColors();
        break;
    }

    // Adjust the shape colors to have brightness, contrast, alpha values
    if(adjustedColors == null) {
      adjustedColors = new Color[shapes.length];
    }
    updateAdjustedColors();

    needsColorUpdate = false;
  }

  /**
   * Calculate and set the colors for each shape so that shapes sharing
   * vertices get different colors where possible.
   */
  private void updateAdjColors() {

    // scale used to match shared vertices on a grid
    double proximityFactor = 10;

    for(int i=0; i<shapes.length; i++)
      shapes[i].setColor(null);

    // can't pass array to map because hashCode doesn't work
    Map<Point, ArrayList<Object>> points = new HashMap<Point, ArrayList<Object>>();
    // neighbors[i] only ever receives indices of shapes that reached a shared grid cell before
    // shape i, so lists point to lower indices; i itself is filtered out below.
    ArrayList<Object>[] neighbors = new ArrayList[shapes.length];

    for(int i=0; i<shapes.length; i++) {
      // Points are read as x,y pairs regardless of dim.
      for(int j=0; shapes[i].points != null && j<shapes[i].points.length; j+=2) {
        // Vertices snap to a grid of 1/proximityFactor units by truncation toward zero, so shapes
        // whose vertices agree to one decimal become neighbors; 12.34 and 12.38 both map to 123,
        // and -5.67 maps to -56.
        int x = (int) (proximityFactor * shapes[i].points[j+0]);
        int y = (int) (proximityFactor * shapes[i].points[j+1]);
        Point point = new Point(x, y);

        ArrayList<Object> matches = points.get(point);
        Integer index = i;

        if(matches == null) {
          matches = new ArrayList<Object>();
          points.put(point, matches);
        } else {
          if(neighbors[i] == null)
            neighbors[i] = new ArrayList<Object>();
          for(Object match : matches)
            if(!match.equals(index) && !neighbors[i].contains(match))
              neighbors[i].add(match);
        }

        matches.add(index);
      }
    }

    //
    // Now go through and try the best adjacent fit, last to first shape
    //
    for(int i=shapes.length-1; i>=0; i--)
      if(shapes[i].getColor() == null)
        colorAdj(neighbors, i, null);
  }

  /**
   * Calculate and set the colors for each shape.
   */
  private boolean colorAdj(ArrayList<Object>[] neighbors, int index, Color badColor) {

    // Map entry 0 is never used here. badColor is the color the caller is about to take, compared
    // by reference, so the recursive call gives that neighbor a different entry of the same map.
    for(int i=1; i<colors.length; i++) {
      if(colors[i] != badColor) {
        boolean ok = true;
        if(neighbors[index] != null) {
          for(int j=0; j<neighbors[index].size() && ok; j++) {
            int next = ((Number) neighbors[index].get(j)).intValue();
            // An uncolored neighbor is colored now while avoiding the candidate; if that recursion
            // falls back, the candidate is rejected even though the neighbor keeps its fallback
            // color.
            if(shapes[next].getColor() == null)
              ok = colorAdj(neighbors, next, colors[i]);
            else
              ok = shapes[next].getColor() != colors[i];
          }
        }
        if(ok) {
          shapes[index].setColor(colors[i]);
          return(true);
        }
      }
    }

    //
    // Fall back to the last color if no other one will work
    //
    shapes[index].setColor(colors[colors.length-1]);
    // false tells a recursive caller that this shape could not avoid the caller's color, which
    // rejects the caller's candidate.
    return(false);
  }

  /**
   * Set the current region coloring mode.  The given index should be an
   * index of the coloringModes listed at the top of this file.  Calls
   * refresh() to change the plotted colors.
   * @see LayerShape#coloringModes
   */
  public void setColoringMode(int i) {
    // Colors are marked and refreshed only on an actual change.
    if(coloringMode != i) {
      coloringMode = i;
      needsColorUpdate = true;
      refresh();
    }
  }

  /**
   * Parse and set the current region coloring mode.  The given string must
   * match one of the coloringMode values listed at the top of this file.
   * Calls setColoringMode(int).
   * @see LayerShape#coloringModes
   * @see LayerShape#setColoringMode(int)
   */
  public void setColoringMode(String s) {
    int i;
    // Any string starting with DEF selects the default; otherwise the list order Mono..OnSelect
    // matches the constants 1 to 5, and a result of 0 or less is treated as unknown.
    if(s.toUpperCase().startsWith("DEF"))
      i = COLORS_DEFAULT;
    else
      i = Parser.find(coloringModes, s, COLORS_DEFAULT);
    if(i <= 0) {
      warning("LayerShape: Unknown coloring mode (" + s + "), using default.");
      warning("LayerShape: Valid coloring modes are " + coloringModes + ".");
      i = COLORS_DEFAULT;
    }
    setColoringMode(i);
  }

  public int getColoringMode() { return coloringMode; }

  /**
   * Sets the colormap being used for the regions and marks the shape
   * colors for update.  Calls refresh() to reset the colors on the plots.
   */
  @Override
  public void setColorMap(Color[] cols) {
    super.setColorMap(cols);
    needsColorUpdate = true;
    refresh();
  }

  /**
   * Sets the point and border colors from a table.  Recognized keys are
   * "POINT" and "BORDER", with the color by name or value.
   * Calls refresh() to reset the colors on the plots.
   * @see Table
   */
  public void setColorTable(Table colTab) {
    Table.Iterator ti = colTab.iterator();

    while(ti.getNext()) {
      String key = ti.getKey();
      Object obj = ti.getValue();

      try {
        if(key.equals("POINT")) {
          line.setColor(MColor.getColor(obj));
        } else if(key.equals("BORDER")) {
          colorBorder = MColor.getColor(obj);
        } else
          warning(" " + this + " setColorTable: Invalid color key " + key);
        // Every key, even an unrecognized one, triggers a refresh; a value that cannot be
        // converted only warns, and the remaining keys are still applied.
        refresh();
        } catch(Exception e) { warning("Could not convert " + obj + " to a color"); }
    }
  }

  /**
   * Return the stored color table.
   * @return table with the "POINT" and "BORDER" colors as strings
   */
  public Table getColorTable() {
    return getColorTable(false);
  }
  public Table getColorTable(boolean doColorObj) {
    Table colTab = new Table();
    if(doColorObj) {
      colTab.put("POINT", getColor());
      colTab.put("BORDER", colorBorder);
    } else {
      colTab.put("POINT", MColor.toString(getColor()));
      colTab.put("BORDER", MColor.toString(colorBorder));
    }
    return colTab;
  }

  public void setContrast(int percent) {
    if(percent != contrast) {
      // Clamped to 0..100 after the change test, so a value above 100 when contrast is already 100
      // still recomputes and refreshes.
      contrast = Math.max(0, Math.min(100, percent));
      updateAdjustedColors();
      refresh();
    }
  }
  public float getContrast() {
    return contrast;
  }

  public void setBrightness(int percent) {
    if(percent != brightness) {
      brightness = Math.max(0, Math.min(100, percent));
      updateAdjustedColors();
      refresh();
    }
  }
  public float getBrightness() {
    return brightness;
  }

  public void setOpaqueness(int percent) {
    int val = MColor.pct2alpha(percent);
    setAlpha(val);
  }
  public int getOpaqueness() {
    return MColor.alpha2pct(alpha);
  }

  public void setAlpha(int newAlpha) {
    if(newAlpha != alpha) {
      // Clamped to 0..255 after the change test.
      alpha = Math.max(0, Math.min(255, newAlpha));
      updateAdjustedColors();
      refresh();
    }
  }
  public int getAlpha() {
    return alpha;
  }

  public void setSelectedIndex(int index) {
    if(selectedIndex != index) {
      selectedIndex = index;
      needsColorUpdate = true;
      // Selecting a single index drops any multi-selection; -1 means nothing is selected.
      selectedIndices.clear();
      refresh();
    }
  }
  public int getSelectedIndex() {
    return selectedIndex;
  }
  public void setSelectedValue(String value) {
    setSelectedValue(label, value, true);
  }
  public void setSelectedValue(String tag, String value, boolean ignoreCase) {
    // Stays -1 when the tag is empty, missing or of the wrong length, or nothing matches, which
    // clears the selection.
    int index = -1;
    selectedIndices.clear();
    if(tag.length() <= 0) {
      sf.M.warning("Can not select value '" + value + "', no tag/label specified.");
    } else {
      String[] labs = sf.dbf.getElementArray(tag);
      if(labs != null) {
        if(labs.length != ndata) {
          sf.M.warning("Number of DBF fields " + labs.length + " does not match shapes " + ndata);
        } else {

          // select the first matching shape
          for(int i=0; i<ndata && index == -1; i++) {
            // An exact match is tried first, then a case-insensitive one when allowed; only the
            // first matching shape is selected.
            if(labs[i].equals(value) || (ignoreCase && labs[i].equalsIgnoreCase(value)))
              index = i;
          }
        }
      }
      else {
        sf.M.warning("Could not find label field: " + tag);
      }
    }
    setSelectedIndex(index);
  }

  /**
   * Returns the selected shape indices.
   * @return the selected indices, or null if nothing is selected
   */
  @InternalUseOnly
  public int[] getSelectedIndices() {
    int[] indicies = null;
    // The multi-selection list takes precedence over selectedIndex; null means nothing is
    // selected.
    if(!selectedIndices.isEmpty()) {
      indicies = new int[selectedIndices.size()];
      for(int i=0; i<selectedIndices.size(); i++) {
        indicies[i] = selectedIndices.get(i);
      }
      return indicies;
    }
    if(selectedIndex >= 0)
      indicies = new int[] {selectedIndex};
    return indicies;
  }
  /**
   * Used to select multiple values in a ShapeLayer
   * @param values - a string of the selected values delimited by a |
   */
  @InternalUseOnly
  public void setSelectedValues(String values) {
    setSelectedValues(label, values, true);
  }
  @InternalUseOnly
  public void setSelectedValues(String tag, String values, boolean ignoreCase) {
    int index = -1;
    // -2 switches OnSelect coloring to the selectedIndices list, even when nothing below matches.
    selectedIndex = -2;
    selectedIndices.clear();
    if(tag.length() <= 0) {
      sf.M.warning("Can not select value '" + values + "', no tag/label specified.");
    } else {
      String[] labs = sf.dbf.getElementArray(tag);
      // Values are separated by '|'; a value listed twice adds its shapes twice.
      String[] vals = values.split("\\|");
      if(labs != null) {
        if(labs.length != ndata) {
          sf.M.warning("Number of DBF fields " + labs.length + " does not match shapes " + ndata);
        } else {
          for(String value : vals) {
            // index is never set in this loop, so every matching shape is added, not just the
            // first.
            for (int i = 0; i < ndata && index == -1; i++) {
              if (labs[i].equals(value) || (ignoreCase && labs[i].equalsIgnoreCase(value)))
                selectedIndices.add(i);
            }
          }
        }
      }
      else {
        sf.M.warning("Could not find label field: " + tag);
      }
    }
    needsColorUpdate = true;
    refresh();
  }

  public void setCountryNames(String mode) {
    int i = Parser.find(countryNameModes, mode, COUNTRY_NAMES_OFF);
    setCountryNames(i);
  }

  public void setCountryNames(int mode) {
    if(mode != countryNames) {
      countryNames = mode;
      refresh();
    }
  }

  /**
   * Shape-name modes share the countryNames field and the Off/On/Only values with country names.
   */
  public void setShapeNames(String mode) {
    int i = Parser.find(countryNameModes, mode, COUNTRY_NAMES_OFF);
    setCountryNames(i);
  }

  public void setShapeNames(int mode) {
    if(mode != countryNames) {
      countryNames = mode;
      refresh();
    }
  }

  @InternalUseOnly
  public Font getFont() {
    return font;
  }

  @InternalUseOnly
  public void setFont(Font font) {
    this.font = font;
  }

  /**
   * Returns a LayerShape.
   */
  public static Layer getLayer()
  { return(new LayerShape()); }

  /**
   * Splits the plot's pixel region into four quadrants and lists, per quadrant, the shapes whose
   * pixel boxes touch it.
   */
  private static class ShapePix
  {
    int npoly;
    int xmin,xmax,ymin,ymax;
    int[][] v;
    Rectangle[] r;
    private int debug = 0;

    public  ShapePix(int ix1, int iy1, int ix2, int iy2, int n, int dbg)
    {
      // Split the region into four quadrants; v[k][0] holds the next free
      // slot in the list of polygon indices for quadrant k.
      debug = dbg;
      int x = ix2 - ix1 + 1;
      int y = iy2 - iy1 + 1;

      xmin = ix1;
      xmax = ix2;
      ymin = iy1;
      ymax = iy2;


      npoly = n;
      // Each quadrant list has one slot per shape plus the counter in element 0, so every shape
      // can be filed once in every quadrant per rebuild without overflow.
      v = new int[4][npoly + 1];
      r = new Rectangle[4];

      int k = 0;
      // The halves use integer division; for a region 0..99 wide, x is 100 and the quadrants start
      // at columns 0 and 50, each 50 wide.
      int dw = x / 2;
      int dh = y / 2;

      int ys = iy1;
      for(int i=0; i<2; i++) {
        int xs = ix1;
        for(int j=0; j<2 && k < r.length && k < v.length ; k++,j++) {
          r[k] = new Rectangle(xs, ys, dw, dh);
          if(debug > 0) System.out.println("Creating rectangle: " + k + " = [ " + xs + "," + ys + "] width = " + dw + ", height = " + dh);
          // Element 0 is the next free slot, so stored indices start at element 1 and a list
          // holding n shapes has v[k][0] == n + 1.
          v[k][0] = 1;
          xs += dw;
        }
        ys += dh;
      }
    }

    public boolean addPoly(int[] bbox, int idx)
    {
      int x1 = bbox[0];
      int y1 = bbox[1];
      int x2 = bbox[2];
      int y2 = bbox[3];
      boolean retVal = false;

      // Compute the boundary
      int h = Math.abs(y2 - y1 + 1);
      int w = Math.abs(x2 - x1 + 1);
      Rectangle test = new Rectangle(x1, y1, w, h);
      if(debug > 0) {
        System.out.println("poly " + idx + " x1 = " + x1 + ", y1 = " + y1 + ", x2 = " + x2 + ", y2 = " + y2);
      }
      // A box that straddles a quadrant boundary is filed in every quadrant it touches, so one
      // shape can appear in up to four lists.
      for(int i=0; i<4 && i < v.length && i < r.length ; i++) {
        if(test.intersects(r[i])) {
          v[i][v[i][0]] = idx;
          v[i][0]++;
          if(debug > 0) {
            System.out.println("adding poly " + idx + " to " + i + ", total = " + v[i][0] + " max = " + npoly);
          }
          retVal = true;
        }
      }
      // false if the box intersects none of the quadrants
      return retVal;
    }

    /**
     * Returns the raw quadrant list, whose element 0 is the fill counter rather than a shape
     * index, or null for a point outside the region.
     */
    public int[] getIndexArray(int ix, int iy)
    {
      if(ix < xmin || ix > xmax || iy < ymin || iy > ymax) return(null);

      // Find the quadrant containing the point
      for(int i=0; i<4 && i < r.length && i < v.length; i++) {
        if(r[i].contains(ix,iy)) return(v[i]);
      }

      // No quadrant contains the point
      return(null);
    }

    public void setDebug(int d) { debug = d;}
  }

}
