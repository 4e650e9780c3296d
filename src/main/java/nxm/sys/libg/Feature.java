package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Comparator;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Drawable;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.inc.Tablizable;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.Util;

/**
 *
 * A Feature (symbol, line, shape or tag) drawn on an MPlot.
 *
 */
public class Feature implements MessageHandler, Chainable, Drawable, Tablizable {

    private static final boolean FAST_DT2DY = true;

    /** String of the 27 Feature type names. */
    public static final String typeList =
            "Symbol,Data,HLine,VLine,Box,Circle," +
            "Oval,Elps,Ltag,Rtag,Ttag,Btag," +
            "Dtag,Peak,IPlot,VRide,OSymbol,Text," +
            "Inverse,Tri,Filled,XLine,YLine,HBar,VBar,DLine,CustomTag";
    /** Symbol: A graphical symbol of arbitrary type. */
    public static final int SYMBOL = 1;
    /** Data: Segment of a data layer between DX or DT limits. */
    public static final int DATA = 2;
    /** HLine: Horizontal line. */
    public static final int HLINE = 4;
    /** VLine: Vertical line. */
    public static final int VLINE = 8;
    /** Box: Rectangle. */
    public static final int BOX = 16;
    /** Circle: Circle of size DX. */
    public static final int CIRC = 32;
    /** Oval: Ellipse of size DX x DY. */
    public static final int OVAL = 64;
    /** Elps: Ellipse with semi-major/minor and angle properties. */
    public static final int ELPS = 128;
    /** Ltag: Text tag anchored on left. */
    public static final int LTAG = 256;
    /** Rtag: Text tag anchored on right. */
    public static final int RTAG = 512;
    /** Ttag: Text tag anchored on top. */
    public static final int TTAG = 1024;
    /** Btag: Text tag anchored on bottom. */
    public static final int BTAG = 2048;
    /** Dtag: Text tag centered on the Feature. */
    public static final int DTAG = 4096;
    /** Peak: Peak marker type. */
    public static final int PEAK = 8192;
    /** IPlot: Tags of HLine/VLine drawn inside the plot area. */
    public static final int IPLT = 16384;
    /** VRide: Y follows the nearest layer data value at X. */
    public static final int VRIDE = 32768;
    /** OSymbol: Simple symbol centered on the current position. */
    public static final int OSYMBOL = 65536;
    /** Text: Text name centered on the current position. */
    public static final int TEXT = 131072;
    /** Inverse: Inversion of the graphics mode (used as bit flag). */
    public static final int INVERSE = 262144;
    /** Tri: Triangle. */
    public static final int TRI = 524288;
    /** Filled: Filled Box/Circle/Oval (used as bit flag). */
    public static final int FILLED = 1048576;
    /** XLine: Treated as HLine on an X-vs-Y plot, otherwise as VLine */
    public static final int XLINE = 2097152;
    /** YLine: Treated as VLine on an X-vs-Y plot, otherwise as HLine */
    public static final int YLINE = 4194304;
    /** HBar: just like Hline but no text, and top and bottom bounds and filled in */
    public static final int HBAR = 8388608;
    /** VBar: just like VLine but no text, and left and right bounds and filled in */
    public static final int VBAR = 16777216;
    /** DLine: Diagonal line connecting two corner points of the bounding box */
    @InternalUseOnly
    public static final int DLINE = 33554432;
    /** CustomTag: Offset from a corner or center of the bounding rectangle */
    @InternalUseOnly
    public static final int CUSTOMTAG = 67108864;

    /**
     * Both constants are 0. DEFAULTTAG selects the default case in getPosX and getPosY, while
     * NOT_NEEDED marks unused arguments and clear type bits, and the callers rely on the two being
     * equal.
     */
    private static final int DEFAULTTAG = 0;
    private static final int NOT_NEEDED = 0;

    /**
     * Available positioning anchors for a Features X and Y positions.
     *
     */
    public static final String anchorList = "Data,Screen,Pixel";
    /** Default anchor (A_DATA) */
    public static final int A_DATA = 1;
    public static final int A_SCREEN = 2;
    /** Pixel anchor */
    public static final int A_PIXEL = 3;

    final double DT_GAP = 0.1;

    /**
     * Available positioning anchors for a Features CustomTag TYPE.
     *
     */
    public enum CustomTagReference {
        TR, TL, BL, BR, CTR
    }

    // there is a default offset for the text so it isn't right up against the box
    private static final int CENTER_OFFSET = 2;

    // user defined anchor that can be X of TR | TL | BL | BR | CTR
    private CustomTagReference customTagReference = CustomTagReference.TR;

    // most users put both X and Y offsets, but the API lets them set just X or Y if they want
    private int customTagPixelX = 0;
    private int customTagPixelY = 0;

    protected String name;
    /**
     * 0xFB sets all eight enable bits except BStore (4), taking
     * Global,Labels,BStore,Thin,Base,Zoom,FastBase,FastZoom from the lowest bit up.
     */
    protected int enable = 0xFB; // 251
    protected boolean needRefresh = false;

    protected Line line;
    protected MPlot MP;

    private Layer layer;
    private String layerName;

    private int type = SYMBOL;
    private int anchor = A_DATA;
    private String text;
    private double semiMajor = 10000;
    private double semiMinor = 1000;
    private double tilt = 30;
    private final MPoint pix = new MPoint(); //obtained by MP.getPoint();
    private double timeAtTop;

    private Object metadata;

    private double x, y, z, t;
    private double dx, dy, dz;
    /**
     * -1 marks no time range. draw, checkRangeAndDrawFeature and toTable test for it.
     */
    private double dt = -1;
    int ix1Last, ix2Last, iy1Last, iy2Last; //representation of last drawn pixel bounding positions

    private static boolean warningFeatureNotDrawn = false;
    /**
     * This is copied from the static setting when the Feature is built, so
     * setWarningFeatureNotDrawn only affects Features created afterwards. It is cleared after the
     * first warning, so each Feature warns at most once.
     */
    private boolean needWarnIfFeatureNotDrawn = warningFeatureNotDrawn;

    private String group;

    private boolean visible = false;

    private @InternalUseOnly
    double textZoomRatio = 1.0;
    
    private @InternalUseOnly
    double featureZoomRatio = 1.0;

    /** Default Feature using the Cross symbol. */
    public Feature() {
        line = new Line(this);
        line.setSymbol("CROSS");
    }

    /**
     * Create a Feature associated with a Layer (e.g. a DATA Feature).
     * @param layer The parent layer.
     */
    public Feature(Layer layer) {
        this();
        type = DATA;
        this.layer = layer;
        // layer must not be null, because the plot is taken from it.
        MP = layer.MP;
    }

    /**
     * Create a Feature based on the given Table definition
     * @param t The input definition table (e.g. created from a CFG file)
     */
    public Feature(Table t) {
        this();
        fromTable(t);
    }

    /**
     * Returns true if this Feature needs to be redrawn.
     */
    @Override
    public boolean getNeedRefresh() {
        // A style change on the line also counts as needing a redraw.
        return needRefresh || line.getNeedRefresh();
    }

    /**
     * Clear the need refresh flag for this Feature.
     */
    @Override
    public void clearNeedRefresh() {
        needRefresh = false;
        line.clearNeedRefresh();
    }

    /**
     * Draw the Feature in the MPlot.
     */
    @Override
    public void draw(int mode) {
        int ix, iy;

        if (MP == null || MP.gc == null) {
            return;
        }
        // The zoom ratio is the current x span over the original x span. Example: original 0..1000
        // zoomed to 200..450 gives 0.25, so the Feature is drawn with featureZoomRatio 0.5 and
        // skipped with 0.2. The default 1.0 bypasses the test.
        if (featureZoomRatio != 1.0) {
            double ratio = (MP.rx2 - MP.rx1) / (MP.orx2 - MP.orx1);
            if (ratio > featureZoomRatio) {
                return;
            }
        }
        // This is cleared before any of the early returns below. A Feature skipped as out of range
        // is not asked to redraw again until something calls refresh().
        clearNeedRefresh(); // assume we'll do it next

        Layer lay = getLayer();
        if (lay != null && lay.pf == null) {
            // A layer without a data file is replaced, for this draw only, by the entry at index 1
            // of the plot's layer list.
            lay = (Layer) MP.getLayers().get(1);
        }
        Line lin = line.copy();

        boolean lay1d = lay != null && lay.pf instanceof DataFile && lay.typeClass == 1;
        boolean lay2d = lay != null && lay.pf instanceof DataFile && lay.typeClass == 2;

        String tag = "";
        // The text wins over the name, and an empty text falls back to the name. With both missing
        // the tag is the empty string, so the tag code below never sees null.
        if (text != null && text.length() != 0) {
            tag = text;
        } else if (name != null) {
            tag = name;
        }

        // Move Y onto the nearest layer data value at X.
        if ((type & VRIDE) != 0 && lay != null && lay.ndata > 0) {
            // This overwrites the y field itself, so getY returns the ridden value after a draw.
            // When the lookup throws because X is outside the layer data, the previous y is kept.
            try {
                y = lay.getNearestYValue(x);
            } catch (ArrayIndexOutOfBoundsException | ArithmeticException e) {
                // X is outside the layer data; keep the current Y
            }
        }

        // Convert the time range into a position range along the layer's time axis.
        if (lay != null && dt >= 0.0 && lay.pf != null) {
            // A dt below zero (default -1) means there is no time range. Otherwise, on each draw,
            // the x/dx pair (1D layer on an X-vs-Y plot) or the y/dy pair is overwritten from t
            // and dt, replacing values set through setX/setY or setDX/setDY. dx or dy receives dt
            // as it is, and timeAtTop is the position of t - dt/2, which is checked later against
            // the plot's original range.
            double startAdj = lay.pf.getStart();
            double tmpVal = lay.getPosAtTime(t);
            tmpVal += startAdj;
            timeAtTop = lay.getPosAtTime(t - dt / 2.0);
            timeAtTop += startAdj;
            double tmpDelta = dt;
            if (lay1d && MP.xvy) {
                x = tmpVal;
                dx = tmpDelta;
            } else {
                y = tmpVal;
                dy = tmpDelta;
            }
        }

        // Compute the pixel position of the (x,y) point according to the anchor.
        if (anchor == A_PIXEL) {
            ix = (int) x; //for Pixel anchored features, MPlot will modify depending on render frame if necessary
            iy = (int) y;
        } else if (anchor == A_SCREEN) {
            // A screen anchor takes x and y as percentages of the plot size. Example: x=50 with
            // MP.ix21=800 gives ix=400.
            ix = (int) (MP.ix21 * (x / 100.0));
            iy = (int) (MP.iy21 * (y / 100.0));
        } else if (MP.view == 14) {
            double effectiveX = x;
            if (dx == 0 && dy == 0) {
                if (x < MP.rx1 && x + MPlot.LONGITUDE_RANGE < MP.rx2) {
                    // add 360 only if the feature longitude is less than rx1 (rx1>=0 only) 
                    // AND the complete plot range can hold 360 (rx2 > 360)
                    effectiveX += MPlot.LONGITUDE_RANGE;
                }
                MP.getPoint(effectiveX, y, z, pix);

                int ix1 = pix.x;
                int iy1 = pix.y;
                int ix11, ix2, iy11, iy2;
                if (isIconAndTextOnly(line)) {
                    Symbol.IconSymbol icon = (Symbol.IconSymbol) line.getSymbol();
                    int halfWidthPixels = icon.getIconWidth() / 2;
                    int halfHeightPixels = icon.getIconHeight() / 2;
                    ix11 = ix1 - halfWidthPixels;
                    ix2 = ix1 + halfWidthPixels;
                    iy11 = iy1 - halfHeightPixels;
                    iy2 = iy1 + halfHeightPixels;
                } else {
                    ix2 = ix11 = ix1;
                    iy2 = iy11 = iy1;
                }
                visible = checkRangeAndDrawFeature(lay, lin, tag, lay1d, ix1, ix11, ix2, iy1, iy11, iy2);
                return;
            } else {
                double leftPoint = x - dx / 2.0;
                double rightPoint = x + dx / 2.0;
                double p = 0.0001; //adding this to avoid duplication of features exactly on range bounds

                if (leftPoint > MP.orx1 && rightPoint < MP.orx2) {
                    // the feature is completely within the original range
                    getFeatureBoundingPointsAndDraw(lay, lin, tag, lay1d, effectiveX, true);
                } else if (leftPoint + MPlot.LONGITUDE_RANGE > MP.orx1 && rightPoint + MPlot.LONGITUDE_RANGE < MP.orx2) {
                    // the feature is completely within the range after shifting by 360
                    effectiveX += MPlot.LONGITUDE_RANGE;
                    getFeatureBoundingPointsAndDraw(lay, lin, tag, lay1d, effectiveX, true);
                } else if (leftPoint + MPlot.LONGITUDE_RANGE < MP.orx2 && rightPoint > MP.orx1) {
                    // the feature stretches across a range bound: draw both parts
                    getFeatureBoundingPointsAndDraw(lay, lin, tag, lay1d, x + p, false);
                    getFeatureBoundingPointsAndDraw(lay, lin, tag, lay1d, x + MPlot.LONGITUDE_RANGE - p, true);
                } else if (leftPoint + MPlot.LONGITUDE_RANGE * 2 < MP.orx2 && rightPoint + MPlot.LONGITUDE_RANGE > MP.orx1) {
                    // the feature must be centered within 360*1 to 360*3
                    getFeatureBoundingPointsAndDraw(lay, lin, tag, lay1d, x + MPlot.LONGITUDE_RANGE, false);
                    getFeatureBoundingPointsAndDraw(lay, lin, tag, lay1d, x + 2 * MPlot.LONGITUDE_RANGE, true);
                }
                // visible holds the result of the last getFeatureBoundingPointsAndDraw call. If
                // none of the four cases matched, it keeps its value from the previous draw.
                return;
            }
        } else {
            MP.getPoint(x, y, z, pix);
            ix = pix.x;
            iy = pix.y;
        }
        int ix11, ix2, iy11, iy2; // now used to compute bounding box of symbol or Feature.
        if (dx == 0 && dy == 0) {
            // A lone icon symbol with text gets a box the size of the icon, so drawText places the
            // text around the icon. Any other point Feature is a zero-size box at (ix,iy). The
            // halves use integer division, so an icon 15 pixels wide gives 7 and a box 14 pixels
            // across.
            if (isIconAndTextOnly(line)) {
                Symbol.IconSymbol icon = (Symbol.IconSymbol) line.getSymbol();
                int halfWidthPixels = icon.getIconWidth() / 2;
                int halfHeightPixels = icon.getIconHeight() / 2;
                ix11 = ix - halfWidthPixels;
                ix2 = ix + halfWidthPixels;
                iy11 = iy - halfHeightPixels;
                iy2 = iy + halfHeightPixels;
            } else {
                ix2 = ix11 = ix;
                iy2 = iy11 = iy;
            }
        } else {
            // the corners go to their own point, so pix stays the Feature's position
            MPoint corner = new MPoint();
            MP.getPoint(x - dx / 2.0, y - dy / 2.0, z - dz / 2.0, corner);
            ix11 = corner.x;
            iy11 = corner.y;
            MP.getPoint(x + dx / 2.0, y + dy / 2.0, z + dz / 2.0, corner);
            ix2 = corner.x;
            iy2 = corner.y;

            if (MP.view == 13) {
                // Check if any of the points are non-visible on the far side
                // of a globe.  If any of these are, replot with the visibility flag
                // turned off, causing marginal points to be computed.
                boolean visXY = (ix != 0 || iy != 0);
                boolean visXY1 = (ix11 != 0 || iy11 != 0);
                boolean visXY2 = (ix2 != 0 || iy2 != 0);
                boolean oneVisible = (visXY || visXY1 || visXY2);
                if (oneVisible) {
                    MP.tpix.flags = 64;
                    if (!visXY) {
                        MP.getPoint(x, y, z, pix);
                        ix = pix.x;
                        iy = pix.y;
                    }
                    if (!visXY1) {
                        MP.getPoint(x - dx / 2.0, y - dy / 2.0, z - dz / 2.0, corner);
                        ix11 = corner.x;
                        iy11 = corner.y;
                    }
                    if (!visXY2) {
                        MP.getPoint(x + dx / 2.0, y + dy / 2.0, z + dz / 2.0, corner);
                        ix2 = corner.x;
                        iy2 = corner.y;
                    }
                }
                MP.tpix.flags = 1;
            }

            // rearrange these in case x,y reversed in getPoint
            if (ix2 < ix11) {
                int i = ix11;
                ix11 = ix2;
                ix2 = i;
            }
            if (iy2 < iy11) {
                int i = iy11;
                iy11 = iy2;
                iy2 = i;
            }
        }

        visible = checkRangeAndDrawFeature(lay, lin, tag, lay1d, ix, ix11, ix2, iy, iy11, iy2);
    }

    private boolean isIconAndTextOnly(Line lineCopy) {
        // This is true when Symbol and Text are both set and every other bit is a tag position,
        // and the symbol is an IconSymbol. Example: SYMBOL|TEXT|LTAG qualifies, but adding BOX
        // does not.
        return ((type & SYMBOL_AND_TEXT) == SYMBOL_AND_TEXT &&
                (type & (ALL_TAGS | SYMBOL_AND_TEXT)) == type &&
                lineCopy != null &&
                lineCopy.getSymbol() instanceof Symbol.IconSymbol);
    }

    boolean isVisible() {
        return visible;
    }

    private void getFeatureBoundingPointsAndDraw(Layer lay, Line lin, String tag, boolean lay1d, double effectiveX, boolean rangeAdjust) {
        MP.getPoint(effectiveX, y, z, pix, rangeAdjust);
        int ix = pix.x;
        int iy = pix.y;
        MPoint corner = new MPoint();
        MP.getPoint(effectiveX - dx / 2.0, y - dy / 2.0, z - dz / 2.0, corner, rangeAdjust);
        int ix1 = corner.x;
        int iy1 = corner.y;
        MP.getPoint(effectiveX + dx / 2.0, y + dy / 2.0, z + dz / 2.0, corner, rangeAdjust);
        int ix2 = corner.x;
        int iy2 = corner.y;
        if (ix2 < ix1) {
            int i = ix1;
            ix1 = ix2;
            ix2 = i;
        }
        if (iy2 < iy1) {
            int i = iy1;
            iy1 = iy2;
            iy2 = i;
        }
        visible = checkRangeAndDrawFeature(lay, lin, tag, lay1d, ix, ix1, ix2, iy, iy1, iy2);
    }

    /**
     * uses the bounding points in PIXEL coordinates to determine a rectangular range over which it is visible
     * @return true if the Feature was drawn
     */
    private boolean checkRangeAndDrawFeature(Layer lay, Line lin, String tag, boolean lay1d, int ix, int ix1, int ix2, int iy, int iy1, int iy2) {
        // only data anchored Features are checked against the plot area
        boolean xok = anchor == A_DATA ? (ix2 >= MP.ix1 && ix1 <= MP.ix2) : true;
        boolean yok = anchor == A_DATA ? (iy2 >= MP.iy1 && iy1 <= MP.iy2) : true;

        if (isType(ELPS)) {
            // approximate the ellipse extent by its larger semi-axis converted to degrees
            double len = Math.max(semiMajor, semiMinor);
            // The larger semi-axis is scaled by 8.983152841195214e-06 into x/y units, so the
            // default semiMajor of 10000 gives a radius of about 0.0898. getMaxDX and getMaxDY use
            // the same factor and must stay in step with it.
            double radius = 8.983152841195214e-06 * len;
            MPoint corner = new MPoint();
            MP.getPoint(x - radius, y - radius, z - dz / 2.0, corner);
            int ex1 = corner.x;
            int ey1 = corner.y;
            MP.getPoint(x + radius, y + radius, z + dz / 2.0, corner);
            int ex2 = corner.x;
            int ey2 = corner.y;
            if (ex2 < ex1) {
                int i = ex1;
                ex1 = ex2;
                ex2 = i;
            }
            if (ey2 < ey1) {
                int i = ey1;
                ey1 = ey2;
                ey2 = i;
            }

            xok = xok || (ex2 >= MP.ix1 && ex1 <= MP.ix2);
            yok = yok || (ey2 >= MP.iy1 && ey1 <= MP.iy2);
        }
        if (isType(CIRC)) {
            MPoint[] minMax = calcCircleMinMaxPoints();
            int cx1 = minMax[0].x;
            int cy1 = minMax[0].y;
            int cx2 = minMax[1].x;
            int cy2 = minMax[1].y;
            xok = xok || (cx2 >= MP.ix1 && cx1 <= MP.ix2);
            yok = yok || (cy2 >= MP.iy1 && cy1 <= MP.iy2);
        }
        // HLine and HBar span the full plot width, so only their y overlap matters. VLine, VBar
        // and Data likewise ignore y.
        if (!xok && !isType(HBAR | HLINE)) {
            return false;
        }
        if (!yok && !isType(VBAR | VLINE | DATA)) {
            return false;
        }
        // A timed Feature is skipped when the start of its range lies outside the original range
        // of the time axis. That axis is x for a 1D layer and y otherwise.
        if (dt >= 0) {
            double min = (lay1d ? MP.orx1 : MP.ory1);
            double max = (lay1d ? MP.orx2 : MP.ory2);
            if (timeAtTop < min || timeAtTop > max) {
                return false;
            }
        }
        Graphics gc = MP.gc;
        // gc and gt are the same Graphics object, so colours and XOR mode set on one apply to
        // both.
        Graphics gt = MP.gc;
        lin.updateGraphics(gc);
        // Drawing twice in XOR mode restores the pixels underneath. Paint mode is restored at the
        // end of this method, and no return comes between the two.
        if ((type & INVERSE) != 0) {
            gc.setXORMode(MP.theme.cfg);
            gt.setXORMode(MP.theme.cfg);
        }
        if ((type & HBAR) != 0 && yok) {
            gc.setColor(line.getFillColor());
            gc.fillRect(MP.ix1, iy1 + 1, MP.ix2 - 2, iy2 - iy1 - 1);
            gc.setColor(line.getColor());
        }
        if ((type & VBAR) != 0 && xok) {
            gc.setColor(line.getFillColor());
            gc.fillRect(ix1 + 1, MP.iy1, ix2 - ix1 - 1, MP.iy2 - 2);
            gc.setColor(line.getColor());
        }
        if (isType(HLINE) && yok) {
            gc.drawLine(MP.ix1, iy1, MP.ix2 - 2, iy1);

            if (iy2 != iy1) {
                gc.drawLine(MP.ix1, iy2, MP.ix2 - 2, iy2);
            }
            if ((type & IPLT) != 0) {
                if ((type & LTAG) != 0) {
                    gt.drawString(tag, MP.ix1, iy);
                }
                if ((type & RTAG) != 0) {
                    // Tag width is taken as (1 + length) characters of MP.tw. Example: tag ABC
                    // with tw 7 starts 28 pixels left of MP.ix2, ending one character short of the
                    // edge.
                    gt.drawString(tag, MP.ix2 - MP.tw * (1 + tag.length()), iy);
                }
            } else {
                if ((type & LTAG) != 0) {
                    gt.drawString(tag, MP.ix1 - MP.tw * (1 + tag.length()), iy);
                }
                if ((type & RTAG) != 0) {
                    gt.drawString(tag, MP.ix2 + MP.tw, iy);
                }
            }
        }
        if (isType(VLINE) && xok) {
            gc.drawLine(ix1, MP.iy1, ix1, MP.iy2 - 2);
            if (ix2 != ix1) {
                gc.drawLine(ix2, MP.iy1, ix2, MP.iy2 - 2);
            }
            int iix = ix;
            // A VLine pair (dx > 0) centres its tag on ix. Example: a tag of length 4 with tw 7
            // starts 14 pixels left of ix.
            if (dx > 0) {
                iix = ix - MP.tw * tag.length() / 2;
            }
            if ((type & IPLT) != 0) {
                if ((type & TTAG) != 0) {
                    gt.drawString(tag, iix, MP.iy1 + MP.th - 2);
                }
                if ((type & BTAG) != 0) {
                    gt.drawString(tag, iix, MP.iy2);
                }
            } else {
                if ((type & TTAG) != 0) {
                    gt.drawString(tag, iix, MP.iy1 - 5);
                }
                if ((type & BTAG) != 0) {
                    gt.drawString(tag, iix, MP.iy2 + MP.th);
                }
            }
        }

        if (xok && yok) {
            int idx = ix2 - ix1;
            int idy = iy2 - iy1;
            int idc = Math.max(idx, idy);
            int radius = idc / 2;
            // Fills are drawn before the outlines, so each outline stays on top of its fill
            // colour.
            if ((type & FILLED) != 0) {
                gc.setColor(line.getFillColor());
                if ((type & BOX) != 0) {
                    gc.fillRect(ix1, iy1, idx, idy);
                }
                if ((type & CIRC) != 0) {
                    // use mid-pt of x1,x2 or y1-y2 so it isn't offset like before.
                    gc.fillOval(ix - radius, iy - radius, idc, idc);
                }
                if ((type & OVAL) != 0) {
                    gc.fillOval(ix1, iy1, idx, idy);
                }
                gc.setColor(line.getColor());
            }
            if ((type & BOX) != 0) {
                gc.drawRect(ix1, iy1, idx, idy);
            }
            if ((type & CIRC) != 0) {
                // use mid-pt of x1,x2 or y1-y2 so it isn't offset like before.
                gc.drawOval(ix - radius, iy - radius, idc, idc);
            }
            if ((type & OVAL) != 0) {
                gc.drawOval(ix1, iy1, idx, idy);
            }
            if ((type & TRI) != 0) {
                drawTriangle(ix, iy, (int) dx, gc);
            }
            if ((type & ELPS) != 0) {
                // The tilt is passed as 90 - tilt, so the default 30 arrives as 60.
                MP.drawEllipse(x, y, z, semiMajor, semiMinor, 90.0 - tilt, -1, lin, true);
            }
            if ((type & SYMBOL) != 0) {
                lin.getSymbol().draw(ix, iy, gc);
            }
            if ((type & OSYMBOL) != 0) {
                gc.drawOval(ix - 2, iy - 2, 4, 4);
            }
            if ((type & TEXT) != 0) {
                drawText(gc, tag, ix, ix1, ix2, iy, iy1, iy2);
            }
            if ((type & DLINE) != 0) {
                if (ix < ix2 && ix >= ix2 - ix1 - 1) {
                    // draw a line from the lower left or upper left to upper right or lower right.
                    if (dx * dy >= 0) {
                        gc.drawLine(ix1, iy1, ix2, iy2); // lower left to upper right
                    } else {
                        gc.drawLine(ix2, iy1, ix1, iy2); // upper left to lower right
                    }
                }
            }
        }
        if ((type & DATA) != 0 && xok && lay != null) {
            int npts = lay.drawDataSegment(lin, x - dx / 2.0, x + dx / 2.0);
            // drawDataSegment returns -1 when nothing was drawn. A subclass of Layer gets the
            // unsupported message, and a plain Layer gets the not-yet-present one.
            if (needWarnIfFeatureNotDrawn && npts == -1) {
                if (lay.getClass() != Layer.class) {
                    Shell.warning("Features of TYPE=|DATA| are not supported by " + lay.getClass().getSimpleName() + ". Feature " + getName() + " not being drawn on " + lay.getName() +".");
                } else {
                    Shell.warning("Feature " + getName() + " of TYPE=|DATA| not being drawn until layer present.");
                }
                needWarnIfFeatureNotDrawn = false;
            }
        }

        gt.setColor(MP.theme.cfg);  // do this even if not inverse since the text drawers set it to gc
        if ((type & INVERSE) != 0) {
            gc.setPaintMode();
            gt.setPaintMode();
        }
        // keep track of the last pixel bounds drawn
        ix1Last = ix1;
        ix2Last = ix2;
        iy1Last = iy1;
        iy2Last = iy2;

        return true;
    }

    private void drawText(Graphics gc, String tag, int ix, int ix1, int ix2, int iy, int iy1, int iy2) {
        if (textZoomRatio != 1.0) {
            double ratio = (MP.rx2 - MP.rx1) / (MP.orx2 - MP.orx1);
            if (ratio > textZoomRatio) {
                return;
            }
        }
        String[] tagLines = null;
        boolean multiLineTag = false;
        // for multi-line tags, size the placement by the longest line
        if (tag.contains("\n")) {
            tagLines = tag.split("\n");
            tag = Arrays.asList(tagLines).stream().max(Comparator.comparingInt(String::length)).get();
            multiLineTag = true;
        }

        // constrain drawing area to fit within the MPLOT even if the feature spans outside
        ix1 = Math.max(ix1, MP.ix1);
        ix2 = Math.min(ix2, MP.ix2);
        iy1 = Math.max(iy1, MP.iy1);
        iy2 = Math.min(iy2, MP.iy2);

        // offset the center off of the Feature plot position
        final int centerx = ix1 + ((ix2 - ix1) / 2) + CENTER_OFFSET;
        final int centery = iy1 + ((iy2 - iy1) / 2) - CENTER_OFFSET;
        final int charWidth = MP.tw;

        // multiply the width of "tag" by char size to know how large it is
        final int textWidth = charWidth * (1 + tag.length());

        final boolean isLTAG = (type & LTAG) != NOT_NEEDED;
        final boolean isRTAG = (type & RTAG) != NOT_NEEDED;
        final boolean isTTAG = (type & TTAG) != NOT_NEEDED;
        final boolean isBTAG = (type & BTAG) != NOT_NEEDED;
        final boolean isDTAG = (type & DTAG) != NOT_NEEDED;
        final boolean isCUSTOM = (type & CUSTOMTAG) != NOT_NEEDED;
        final boolean isDEFAULT = !(isLTAG | isRTAG | isTTAG | isBTAG | isDTAG | isCUSTOM); // no tag position selected

        // place is true if any requested position found room. CustomTag always counts as placed,
        // so it never reaches the fallback. Only the first requested kind in the order L, R, T, B,
        // D, default picks the fallback below, and a position that was already requested is not
        // tried again.
        boolean place = false;

        if (isLTAG) {
            place |= drawLTAG(gc, ix1, centery, tag, multiLineTag, tagLines, textWidth);
        }

        if (isRTAG) {
            place |= drawRTAG(gc, ix2, centery, tag, multiLineTag, tagLines);
        }

        if (isTTAG) {
            place |= drawTTAG(gc, iy1, centerx, tag, multiLineTag, tagLines, textWidth);
        }

        if (isBTAG) {
            place |= drawBTAG(gc, iy2, centerx, tag, multiLineTag, tagLines, textWidth);
        }

        if (isDTAG) {
            place |= drawDTAG(gc, ix1, centerx, centery, tag, multiLineTag, tagLines, textWidth);
        }
        if (isCUSTOM) {
            drawCustomTagText(gc, tag, multiLineTag, tagLines, ix, ix1, ix2, iy, iy1, iy2);
            place = true;
        }
        if (isDEFAULT) {
            place |= drawDefault(gc, ix2, iy2, tag, multiLineTag, tagLines);
        }

        // if the tag was not placed, try the alternative positions not yet tried,
        // and mark the overlap if there is still no space
        if (!place) {
            if (MP.debugLabelPlacement) {
                System.out.println("NOTICE: This Feature Label needs placement help! :" + this.name);
            }
            if (isLTAG) {
                if (!isRTAG) {// if it was RTAG then we don't want to try it again
                    place |= drawRTAG(gc, ix2, centery, tag, multiLineTag, tagLines);
                }
                // With no room left, the overlap mark goes where the label would have been drawn.
                if (!place) {
                    MP.markLabelOverlap(gc, ix1 + MP.tw, getPosY(centery, LTAG, textWidth));
                }
            } else if (isRTAG) {
                if (!isLTAG) {// if it was LTAG then we don't want to try it again
                    place |= drawLTAG(gc, ix1, centery, tag, multiLineTag, tagLines, textWidth);
                }
                if (!place) {
                    MP.markLabelOverlap(gc, getPosX(ix2, RTAG, textWidth), getPosY(centery, RTAG, textWidth));
                }
            } else if (isTTAG) {
                if (!isBTAG) {// if it was BTAG then we don't want to try it again
                    place |= drawBTAG(gc, iy2, centerx, tag, multiLineTag, tagLines, textWidth);
                }
                if (!place) {
                    MP.markLabelOverlap(gc, centerx, iy1);
                }
            } else if (isBTAG) {
                if (!isTTAG) {// if it was TTAG then we don't want to try it again
                    place |= drawTTAG(gc, iy1, centerx, tag, multiLineTag, tagLines, textWidth);
                }
                if (!place) {
                    MP.markLabelOverlap(gc, getPosX(centerx, BTAG, textWidth), getPosY(iy2, BTAG, textWidth));
                }
            } else if (isDTAG) {
                if (!isTTAG) {
                    place |= drawTTAG(gc, iy1, centerx, tag, multiLineTag, tagLines, textWidth);
                }
                if (!place && !isBTAG) {// if it was BTAG then we don't want to try it again
                    place |= drawBTAG(gc, iy2, centerx, tag, multiLineTag, tagLines, textWidth);
                }

                if (!place) {
                    MP.markLabelOverlap(gc, centerx, iy1);
                }
            } else if (isDEFAULT) {
                // Default tags try below the Feature first, then to its left.
                if (!isTTAG) {
                    place |= drawBTAG(gc, iy2, centerx, tag, multiLineTag, tagLines, textWidth);
                }
                if (!place && !isLTAG) {
                    // look for space on the left side
                    place |= drawLTAG(gc, ix1, centery, tag, multiLineTag, tagLines, textWidth);
                }
                if (!place) {
                    MP.markLabelOverlap(gc, getPosX(ix2, DEFAULTTAG, textWidth), getPosY(iy2, DEFAULTTAG, textWidth));
                }
            }
        }
    }

    private boolean drawLTAG(Graphics gc, int ix1, int centery, String tag, boolean multiLineTag, String[] tagLines, int textWidth) {
        boolean place;
        // LTAG: vertically centered, left of the Feature
        int posx = getPosX(ix1, LTAG, textWidth);
        if (!multiLineTag) {
            int posy = getPosY(centery, LTAG, textWidth);

            place = MP.labelResolution ? intelligentLabelPlacement(posx, posy, tag.length()) : true;
            if (place) {
                gc.drawString(tag, posx, posy);
            }
        } else {
            int posy = multiPosY(centery, LTAG, tagLines);
            // Only LTAG passes leftPad true, the one side where the lines end against the Feature.
            place = drawMultiLineTag(gc, tagLines, posx, posy, tag.length(), true);
        }
        return place;
    }

    private boolean drawRTAG(Graphics gc, int ix2, int centery, String tag, boolean multiLineTag, String[] tagLines) {
        // RTAG ignores textWidth, so DEFAULTTAG (0) is passed. The text starts one character width
        // right of ix2.
        int posx = getPosX(ix2, RTAG, DEFAULTTAG);
        boolean place;

        if (!multiLineTag) {
            int posy = getPosY(centery, RTAG, DEFAULTTAG);
            place = MP.labelResolution ? intelligentLabelPlacement(posx, posy, tag.length()) : true;
            if (place) {
                gc.drawString(tag, posx, posy);
            }
        } else {
            int posy = multiPosY(centery, RTAG, tagLines);
            place = drawMultiLineTag(gc, tagLines, posx, posy, tag.length(), false);
        }
        return place;
    }

    private boolean drawTTAG(Graphics gc, int iy1, int centerx, String tag, boolean multiLineTag, String[] tagLines, int textWidth) {
        boolean place;
        if (!multiLineTag) {
            int posx = getPosX(centerx, TTAG, textWidth);
            int posy = getPosY(iy1, TTAG, textWidth);
            place = MP.labelResolution ? intelligentLabelPlacement(posx, posy, tag.length()) : true;

            if (place) {
                gc.drawString(tag, posx, posy);
            }
        } else {
            int posx = multiPosX(centerx, TTAG, tagLines, DEFAULTTAG);
            int posy = multiPosY(iy1, TTAG, tagLines);
            place = drawMultiLineTag(gc, tagLines, posx, posy, tag.length(), false);
        }
        return place;
    }

    private boolean drawBTAG(Graphics gc, int iy2, int centerx, String tag, boolean multiLineTag, String[] tagLines, int textWidth) {
        boolean place;
        int posy = getPosY(iy2, BTAG, textWidth);
        if (!multiLineTag) {
            int posx = getPosX(centerx, BTAG, textWidth);
            place = MP.labelResolution ? intelligentLabelPlacement(posx, posy, tag.length()) : true;
            if (place) {
                gc.drawString(tag, posx, posy);
            }
        } else {
            int posx = multiPosX(centerx, BTAG, tagLines, DEFAULTTAG);
            place = drawMultiLineTag(gc, tagLines, posx, posy, tag.length(), false);
        }
        return place;
    }

    private boolean drawDTAG(Graphics gc, int ix1, int centerx, int centery, String tag, boolean multiLineTag, String[] tagLines, int textWidth) {
        boolean place;
        if (!multiLineTag) {
            int posx = getPosX(centerx, DTAG, textWidth);
            int posy = getPosY(centery, DTAG, textWidth);
            place = MP.labelResolution ? intelligentLabelPlacement(posx, posy, tag.length()) : true;
            if (place) {
                gc.drawString(tag, posx, posy);
            }
        } else {
            int posx = multiPosX(centerx, DTAG, tagLines, ix1);
            int posy = multiPosY(centery, DTAG, tagLines);
            place = drawMultiLineTag(gc, tagLines, posx, posy, tag.length(), false);
        }
        return place;
    }

    private boolean drawDefault(Graphics gc, int ix, int iy, String tag, boolean multiLineTag, String[] tagLines) {
        boolean place;
        int posx = getPosX(ix, NOT_NEEDED, NOT_NEEDED);
        if (!multiLineTag) {
            int posy = getPosY(iy, NOT_NEEDED, NOT_NEEDED);
            place = MP.labelResolution ? intelligentLabelPlacement(posx, posy, tag.length()) : true;
            if (place) {
                gc.drawString(tag, posx, posy);
            }
        } else {
            int posy = multiPosY(iy, DEFAULTTAG, tagLines);
            place = drawMultiLineTag(gc, tagLines, posx, posy, tag.length(), false);
        }
        return place;
    }

//  called to compute the x position at which a tag is placed
    private int getPosX(int x, int tagPos, int textWidth) {
        // This returns the left edge for drawString. DEFAULTTAG and NOT_NEEDED are both 0, so
        // passing either one selects the same case.
        switch (tagPos) {
            case LTAG:
                return x - textWidth;
            case RTAG:
                return x + MP.tw;

            case TTAG:
                return x - (textWidth / 2);
            case BTAG:
                return x - (textWidth / 2);

            case DTAG:
                return x - (textWidth / 2);

            case DEFAULTTAG:
                return x + CENTER_OFFSET;
            default:
                return x + CENTER_OFFSET;
        }
    }

//  called to compute the y position at which a single-line tag is placed
    private int getPosY(int y, int tagPos, int textWidth) {
        // The returned values are drawString baselines. Centred positions add half the text
        // height, BTAG adds a full height so the text hangs below iy2, and TTAG and the default
        // sit 2 pixels above.
        switch (tagPos) {
            case LTAG:
                return y + MP.th / 2;
            case RTAG:
                return y + MP.th / 2;

            case TTAG:
                return y - CENTER_OFFSET;
            case BTAG:
                return y + MP.th;

            case DTAG:
                return y + MP.th / 2;

            case DEFAULTTAG:
                return y - CENTER_OFFSET;
            default:
                return y - CENTER_OFFSET;
        }
    }

//  called only when drawing multiline tags for the x position
    private int multiPosX(int x, int tagPos, String[] tagLines, int ix1) {
        switch (tagPos) {
            case TTAG:
                // A multi-line TTAG block grows upward, so its last line sits next to the Feature
                // and is the one centred. BTAG centres the first line instead. DTAG never starts
                // left of the box edge passed in.
                return x - (tagLines[tagLines.length - 1].length() * MP.tw / 2);
            case BTAG:
                return x - (tagLines[0].length() * MP.tw / 2);

            case DTAG:
                return Math.max(ix1, x - (tagLines[0].length() * MP.tw / 2));

            default:
                return x;
        }
    }

//  called only when drawing multiline tags for the y position
    private int multiPosY(int y, int tagPos, String[] tagLines) {
        switch (tagPos) {
            case LTAG:
                // The block moves up by half its height using integer division. Example: 3 lines
                // move up 1 line, and 4 lines also move up 1.
                return y - ((tagLines.length - 1) / 2) * MP.th; // needs to subtract half the height of the entire tag lines
            case RTAG:
                return y - ((tagLines.length - 1) / 2) * MP.th;

            // TTAG moves up all but one line, so the last line lands on the given baseline.
            case TTAG:
                return y - ((tagLines.length - 1)) * MP.th; // always should start on top

            case DTAG:
                return y - ((tagLines.length - 1) / 2) * MP.th;

            default:
                return y - ((tagLines.length - 1) / 2) * MP.th;
        }
    }

    private boolean drawMultiLineTag(Graphics gc, String[] tagLines, int posx, int posy, int longestLine, boolean leftPad) {
        // Every line is checked before any is drawn, so a block is drawn whole or not at all.
        boolean place = MP.labelResolution ? spaceForMultiLine(gc, tagLines, posx, posy, longestLine, leftPad) : true;
        if (!place) {
            return false;
        }

        for (String tag : tagLines) {
            if (leftPad) {
                gc.drawString(StringUtil.padLeft(tag, longestLine), posx, posy);
            } else {
                gc.drawString(tag, posx, posy);
            }

            posy += MP.th;
        }

        return true;
    }

    private boolean spaceForMultiLine(Graphics gc, String[] tagLines, int posx, int posy, int longestLine, boolean leftPad) {
        for (String tag : tagLines) {
            if (leftPad) {
                // A padded line's text begins further right, so the check starts there (see the
                // four-argument overload).
                boolean place = intelligentLabelPlacement(posx, posy, tag.length(), longestLine);
                    if (!place) {
                        return false;
                    }
            } else {
                boolean place = intelligentLabelPlacement(posx, posy, tag.length());
                    if (!place) {
                        return false;
                    }
            }
            posy += MP.th;
        }

        return true;
    }

    private void drawCustomTagText(Graphics gc, String tag, boolean multilineTag, String[] tagLines, int ix, int ix1, int ix2, int iy, int iy1, int iy2) {
        // Offsets are pixels added to the chosen corner or centre. The defaults are the TR
        // reference with no offset.
        int posx = customTagPixelX;
        int posy = customTagPixelY;
        switch (customTagReference) {
            case TR:
                posx += ix2;
                posy += iy1;
                break;
            case TL:
                posx += ix1;
                posy += iy1;
                break;
            case BL:
                posx += ix1;
                posy += iy2;
                break;
            case BR:
                posx += ix2;
                posy += iy2;
                break;
            case CTR:
                posx += ix;
                posy += iy;
                break;
            default:
		break;
        }
        if (!multilineTag) {
            boolean place = MP.labelResolution ? intelligentLabelPlacement(posx, posy, tag.length()) : true;
            if (place) {
                gc.drawString(tag, posx, posy);
            }

        } else {
            // The result is ignored. drawText counts a custom tag as placed even when it does not
            // fit.
            drawMultiLineTag(gc, tagLines, posx, posy, tag.length(), false);
        }
    }

    private boolean intelligentLabelPlacement(int posx, int posy, int labelLength, int mlXStart) {
        // Example: a longest line of 6, this line of 4 and tw 7 start the check at posx + 14.
        int firstPixX = posx + ((mlXStart - labelLength) * MP.tw);
        return intelligentLabelPlacement(firstPixX, posy, labelLength);
    }

    private boolean intelligentLabelPlacement(int posx, int posy, int labelLength) {
        boolean placed = MP.labelPlacer(posx, posy, labelLength);
        if (MP.debugLabelPlacement) {
            System.out.println("intelligentLabelPlacement feature " + this.name + " placed:" + placed + " posy:" + posy + " posx:" + posx);
        }
        return placed;
    }

    /**
     * Draw a trianglular Feature shape on the display.
     * @param ix x position where the triangle is drawn.
     * @param iy y position
     * @param size Size of the triangle.
     * @param gc The graphics context to use for drawing.
     */
    private void drawTriangle(int ix, int iy, int size, Graphics gc) {
        // The points run left of, below (pixel y grows downward) and right of (ix,iy), then back
        // to the first. Example: (100,50) with size 10 gives (90,50), (100,60), (110,50). This
        // shape is only ever filled.
        final int NUM_PTS = 4;
        final int[] xpoints = new int[NUM_PTS];
        final int[] ypoints = new int[NUM_PTS];

        xpoints[0] = ix - size;
        ypoints[0] = iy;

        xpoints[1] = ix;
        ypoints[1] = iy + size;

        xpoints[2] = ix + size;
        ypoints[2] = iy;

        // close the polygon by repeating the first point
        xpoints[3] = xpoints[0];
        ypoints[3] = ypoints[0];

        gc.fillPolygon(xpoints, ypoints, xpoints.length);
    }

    /**
     * Refresh the Features state so it will be redrawn as appropriate.
     */
    @Override
    public void refresh() {
        // Only a globally enabled Feature asks to be redrawn.
        if (isEnabled(0)) {
            needRefresh = true;
        }
    }

    /** Nothing to reset; always returns false.
     */
    @Override
    public boolean reset() {
        return false;
    }

    /**
     * Return the text string associated with the Feature.
     */
    public String getText() {
        return text;
    }

    /**
     * Return the Feature type.
     * @return The Feature type as a mask string of the type names.
     */
    public String getType() {
        return Parser.mask2s(typeList, type);
    }

    /**
     * Return the anchor type associated with the Feature.
     */
    public String getAnchor() {
        return Parser.get(anchorList, anchor);
    }

    /**
     * Get the x value.  This value can be anchored to screen coordinates
     * instead of data coordinates, so the meaning of this value
     * depends on the value of the anchor.
     */
    public double getX() {
        return x;
    }

    /**
     * Get the y value.
     */
    public double getY() {
        return y;
    }

    /**
     * Get the z value.
     */
    public double getZ() {
        return z;
    }

    /**
     * Get the t value.  This is the time at the point.
     */
    public double getT() {
        return t;
    }

    /**
     * Get the intrinsic x size of the Feature.
     */
    public double getDX() {
        return dx;
    }

    /**
     * Get the intrinsic y size of the Feature.
     */
    public double getDY() {
        return dy;
    }

    /**
     * Get the intrinsic z size of the Feature.
     */
    public double getDZ() {
        return dz;
    }

    /**
     * Get the intrinsic time range of the Feature.
     */
    public double getDT() {
        return dt;
    }

    /**
     * Get the semi-major axis of the Elps Feature type.
     */
    public double getMajor() {
        return semiMajor;
    }

    /**
     * Get the ellipse semi-major axis.
     */
    public double getSemiMajor() {
        return semiMajor;
    }

    /**
     * Get the semi-minor axis of the Elps Feature type.
     */
    public double getMinor() {
        return semiMinor;
    }

    /**
     * Get the ellipse semi-minor axis.
     */
    public double getSemiMinor() {
        return semiMinor;
    }

    /**
     * Get the tilt angle of the Elps Feature type ellipse.
     */
    public double getTilt() {
        return tilt;
    }

    /**
     * Set the anchor for this Feature, either Data, Screen, or Pixel.
     * @param value Anchor type.
     */
    public void setAnchor(String value) {
        setAnchor(Parser.find("Data,Screen,Pixel", value, 1));
    }

    /**
     * Rename this Feature.  We need to do this through the graph
     * since it keeps track of all associated labels for its features.
     * @param value The new Feature name (converted to upper case).
     */
    public void setName(String value) {
        // The comparison happens before upper-casing, so a change in case alone still goes through
        // the re-registration below.
        if (value == null || value.length() == 0 || value.equals(name)) {
            return;
        }
        value = value.toUpperCase();

        if (layer != null && layer instanceof LayerDrawable) {
            LayerDrawable layDraw = (LayerDrawable) layer;
            // The layer re-registers this Feature under the new name only if it already held it.
            if (layDraw.hasFeature(name)) {
                layDraw.removeDrawable(this);
                name = value;
                layDraw.addDrawable(this);
            }
        } else if (MP != null && name != null) {
            if (hasGroup()) {
                // A grouped Feature is removed and added again, so name must change between those
                // two calls.
                MP.removeFeature(name);
                this.name = value;
                MP.addFeature(this);
            } else {
                MP.features.rename(name, value);
            }
        }

        this.name = value; // note: always set name, even if not replaced in MP or layer
        refresh();
    }

    /**
     * Set the Feature text tag.
     * @param value The new text tag value.
     */
    public void setText(String value) {
        // Values accepted by StringUtil.isNull become null. toTable then omits TEXT, and the tag
        // falls back to the name.
        if (StringUtil.isNull(value)) {
            value = null;
        }
        if (!Util.equals(text, value)) {
            text = value;
            refresh();
        }
    }

    /**
     * Assign the given enable mask value to this Feature.
     * This routine adjusts the needRefresh status as required.
     * @param value Update the visibility of the Feature using options:
     *
     *  <ul>
     *   <li> <b>Global</b>:    The Feature is displayed.
     *   <li> <b>Labels</b>:    The Feature label is displayed.
     *   <li> <b>BStore</b>:    The Feature is stored in the backing store with the layer.
     *   <li> <b>Thin</b>:      The Feature is displayed as a thin plot.
     *   <li> <b>Base</b>:      The Feature is on only when the layer is the base layer.
     *   <li> <b>Zoom</b>:      The Feature is only on when the layer represents a zoomed area.
     *   <li> <b>FastBase</b>:  The Feature is only on when the layer is the base layer and its quick looked.
     *   <li> <b>FastZoom</b>:  The Feature is only on when the layer represents a zoomed area and its quicklooked.
     *  </ul>
     *
     */
    @Override
    public void setEnable(int value) {
        if (enable == value) {
            return;
        }
        // refresh() only sets needRefresh while the Global bit is on. Switching a displayed
        // Feature off would otherwise leave needRefresh false after the change, so the check below
        // sets it.
        boolean wasDisplayed = ((enable & 1) != 0);
        enable = value;
        refresh();
        boolean nowDisplayed = ((enable & 1) != 0);
        if (wasDisplayed && !nowDisplayed) {
            needRefresh = true;
        }
    }

    @InternalUseOnly
    /**
     * Customize the placement of the feature
     *
     * @param reference The corner or center of the bounding box in which to orient the tag
     * @param xPixOffset	The value to go in the given direction in the x axis
     * @param yPixOffset	The value to go in the given direction in the y axis
     */
    public void setCustomTag(CustomTagReference reference, int xPixOffset, int yPixOffset) {
        customTagReference = reference;
        customTagPixelX = xPixOffset;
        customTagPixelY = yPixOffset;
    }

    @InternalUseOnly
    /**
     * Set the value to go in the x axis either positive for right or negative for left from the given reference
     *
     * @param xPixOffset
     */
    public void setCustomTagXPix(int xPixOffset) {
        customTagPixelX = xPixOffset;
    }

    @InternalUseOnly
    /**
     * Set the value to go in the y axis either positive for down or negative for up from the given reference
     *
     * @param yPixOffset
     */
    public void setCustomTagYPix(int yPixOffset) {
        customTagPixelY = yPixOffset;
    }

    @InternalUseOnly
    /**
     * Set the corner or center of the bounding box in which to orient the tag
     *
     * @param reference
     */
    public void setCustomTagRef(String reference) {
        // Any string other than TL, BL, BR or CTR, including TR, selects TR. A null reference
        // throws NullPointerException from the switch.
        switch (reference) {
            case "TL":
                customTagReference = CustomTagReference.TL;
                break;
            case "BL":
                customTagReference = CustomTagReference.BL;
                break;
            case "BR":
                customTagReference = CustomTagReference.BR;
                break;
            case "CTR":
                customTagReference = CustomTagReference.CTR;
                break;
            default:
                customTagReference = CustomTagReference.TR;
                break;
        }
    }

    /**
     * Set the visibility mask for this feature.
     *
     *  <ul>
     *   <li> <b>Global</b>:    The Feature is displayed.
     *   <li> <b>Labels</b>:    The Feature label is displayed.
     *   <li> <b>BStore</b>:    The Feature is stored in the backing store with the layer.
     *   <li> <b>Thin</b>:      The Feature is displayed as a thin plot.
     *   <li> <b>Base</b>:      The Feature is on only when the layer is the base layer.
     *   <li> <b>Zoom</b>:      The Feature is only on when the layer represents a zoomed area.
     *   <li> <b>FastBase</b>:  The Feature is only on when the layer is the base layer and its quick looked.
     *   <li> <b>FastZoom</b>:  The Feature is only on when the layer represents a zoomed area and its quicklooked.
     *  </ul>
     *
     * @param value A mask string (see Parser).
     */
    @Override
    public void setEnable(String value) {
        // The current enable mask is passed as the starting value.
        setEnable(Parser.mask("Global,Labels,BStore,Thin,Base,Zoom,FastBase,FastZoom", value, enable));
    }

    /**
     * Get the visibility value (enable) for this Feature at the present time.
     */
    @Override
    public int getEnable() {
        return enable;
    }

    /**
     * Get the visibility string for this Feature at the present time.
     */
    @Override
    public String getEnableString() {
        return Parser.mask2s("Global,Labels,BStore,Thin,Base,Zoom,FastBase,FastZoom", enable);
    }

    /**
     * Get the Feature name.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Get the line object (style) for this object.
     */
    @Override
    public Line getLine() {
        return line;
    }

    /**
     * Get the MPLOT associated with this Feature (if any).
     */
    @Override
    public MPlot getMPlot() {
        return MP;
    }

    /**
     * Used to get a pointer to the next component in a chain.
     * @return A pointer to the next Chainable component (Line).
     */
    @Override
    public Object getNextLink() {
        return getLine();
    }

    /** used to get a pointer to the previous component in a chain.
     * @return A pointer to the previous Chainable component (MPlot).
     */
    @Override
    public Object getPrevLink() {
        return getMPlot();
    }

    /** Since the Feature cannot know about the data in a layer the
     * range for a Feature is just the position and size of that
     * Feature.
     */
    @Override
    public void findRange() {
        // nothing to find
    }

    /**
     * Get the initial X value (lower left corner).
     */
    @Override
    public double getXMin() {
        if (MP != null && MP.view == 15) {
            // View 15 makes the range symmetric about zero and widens it by
            // Layer.threeDGraphMarginFactor. Example: x=5 with a max DX of 2 gives -6 here and 6
            // from getXMax, before scaling.
            return Math.min(-Math.abs(x + getMaxDX() / 2), x - getMaxDX() / 2) * Layer.threeDGraphMarginFactor;
        }
        return x - getMaxDX() / 2;
    }

    /**
     * Get the final X value.
     */
    @Override
    public double getXMax() {
        if (MP != null && MP.view == 15) {
            return Math.max(Math.abs(x - getMaxDX() / 2), x + getMaxDX() / 2) * Layer.threeDGraphMarginFactor;
        }
        return x + getMaxDX() / 2;
    }

    /**
     * Get the initial Y value (lower left corner).
     */
    @Override
    public double getYMin() {
        if (MP != null && MP.view == 15) {
            return Math.min(-Math.abs(y + getMaxDY() / 2), y - getMaxDY() / 2) * Layer.threeDGraphMarginFactor;
        }
        return y - getMaxDY() / 2;
    }

    /**
     * Get the final Y value.
     */
    @Override
    public double getYMax() {
        if (MP != null && MP.view == 15) {
            return Math.max(Math.abs(y - getMaxDY() / 2), y + getMaxDY() / 2) * Layer.threeDGraphMarginFactor;
        }
        return y + getMaxDY() / 2;
    }

    /**
     * Get the initial Z value (lower left corner).
     */
    @Override
    public double getZMin() {
        if (MP != null && MP.view == 15) {
            return Math.min(-Math.abs(z + dz / 2), z - dz / 2) * Layer.threeDGraphMarginFactor;
        }
        return z - dz / 2;
    }

    /**
     * Get the final Z value.
     */
    @Override
    public double getZMax() {
        if (MP != null && MP.view == 15) {
            return Math.max(Math.abs(z - dz / 2), z + dz / 2) * Layer.threeDGraphMarginFactor;
        }
        return z + dz / 2;
    }

    private double getMaxDX() {
        // This is the widest x extent among the shapes set: dx, the circle diameter max(dx, dy),
        // and twice the ellipse radius used in checkRangeAndDrawFeature.
        double maxDX = dx;
        if (isType(CIRC)) {
            double diameter = Math.max(dx, dy);
            maxDX = diameter > maxDX ? diameter : maxDX;
        }
        if (isType(ELPS)) {
            double len = Math.max(semiMajor, semiMinor);
            double diameter = 8.983152841195214e-06 * len * 2.0;
            maxDX = diameter > maxDX ? diameter : maxDX;
        }
        return maxDX;
    }

    private double getMaxDY() {
        double maxDY = dy;
        if (isType(CIRC)) {
            double diameter = Math.max(dx, dy);
            maxDY = diameter > maxDY ? diameter : maxDY;
        }
        if (isType(ELPS)) {
            double len = Math.max(semiMajor, semiMinor);
            double diameter = 8.983152841195214e-06 * len * 2.0;
            maxDY = diameter > maxDY ? diameter : maxDY;
        }
        return maxDY;
    }

    /**
     * Set the Feature type.
     * @param value A mask of the Feature types:
     *
     *  <ul>
     *   <li> <b>Symbol</b>:   Use the current Feature line symbol (def).
     *   <li> <b>Data</b>:     Draw a segment of a layer data between DX or DT cutoffs.
     *   <li> <b>HLine</b>:    Horizontal line crossing X through the Feature.
     *   <li> <b>VLine</b>:    Vertical line crossing Y through the Feature.
     *   <li> <b>Box</b>:      Rectangle centered on the Feature X,Y position.
     *   <li> <b>Circle</b>:   Circle of size DX,  DY=DX.
     *   <li> <b>Oval</b>:     Ellipse of size DX, DY.
     *   <li> <b>Elps</b>:     Ellipse with semi-major, semi-minor and tilt (degrees) values.
     *   <li> <b>LTAG</b>:     Text tag justified on the left at X,Y.
     *   <li> <b>RTAG</b>:     Text tag justified on the right at X,Y.
     *   <li> <b>TTAG</b>:     Text tag justified on the top at X,Y.
     *   <li> <b>BTAG</b>:     Text tag justified on the bottom at X,Y.
     *   <li> <b>DTAG</b>:     Text tag justified and centers at X,Y.
     *   <li> <b>Peak</b>:     Peak marker type.
     *   <li> <b>IPlot</b>:    Tags of HLine/VLine drawn inside the plot area.
     *   <li> <b>VRide</b>:    Y follows the nearest layer data value at X.
     *   <li> <b>OSymbol</b>:  Simple symbol centered on the current position.
     *   <li> <b>Text</b>:     Text name centered on the current position.
     *   <li> <b>Inverse</b>:  Inversion of the graphics mode (used as bit flag).
     *   <li> <b>Tri</b>:      Triangle.
     *   <li> <b>Filled</b>:   Filled Box/Circle/Oval (used as bit flag).
     *   <li> <b>XLine</b>:    Treated as HLine on an X-vs-Y plot, otherwise as VLine.
     *   <li> <b>YLine</b>:    Treated as VLine on an X-vs-Y plot, otherwise as HLine.
     *   <li> <b>HBar</b>:     Like HLine, filled between the Y bounds.
     *   <li> <b>VBar</b>:     Like VLine, filled between the X bounds.
     *   <li> <b>DLine</b>:    Diagonal line connecting two corner points.
     *  </ul>
     *
     * Multiple types can be specified, allowing, for example, to draw a circle outline with a solid symbol on top.
     */
    public void setType(String value) {
        setType(Parser.mask(typeList, value, type));
    }

    /**
     * Set the Feature type (see other method).
     * @param val The new Feature type.
     */
    public void setType(int val) {
        if (type != val) {
            type = val;
            refresh();
        }
    }

    /**
     * Set the anchor for this Feature, either a A_DATA, A_SCREEN, or A_PIXEL.
     * @param val Anchor type (1=A_DATA (X,Y in data units), 2=A_SCREEN (X,Y in 0-100 screen units), 3=A_PIXEL (X, Y in screen pixels)).
     */
    public void setAnchor(int val) {
        if (anchor != val) {
            anchor = val;
            refresh();
        }
    }

    /**
     * Set the anchored X value.
     * @param val x position value (depending on anchor type, may be used as real screen position)
     */
    public void setX(double val) {
        if (x != val) {
            x = val;
            refresh();
        }
    }

    /**
     * Set the anchored Y value.
     * @param val y position value (depending on anchor type, may be used as real screen position)
     */
    public void setY(double val) {
        if (y != val) {
            y = val;
            refresh();
        }
    }

    /**
     * Set the anchored Z value.
     * @param val z position value (depending on anchor type, may be used as real screen position)
     */
    public void setZ(double val) {
        if (z != val) {
            z = val;
            refresh();
        }
    }

    /**
     * Set the anchored T value (assumes anchor is A_DATA).
     * @param val time position value
     */
    public void setT(double val) {
        if (t != val) {
            t = val;
            refresh();
        }
    }

    /**
     * Set the X intrinsic size value. Assumes anchor is A_DATA
     * @param val x intrinsic size value
     */
    public void setDX(double val) {
        if (dx != val) {
            dx = val;
            refresh();
        }
    }

    /**
     * Set the Y intrinsic size value. Assumes anchor is A_DATA
     * @param val y intrinsic size value
     */
    public void setDY(double val) {
        if (dy != val) {
            dy = val;
            refresh();
        }
    }

    /**
     * Set the Z intrinsic size value. Assumes anchor is A_DATA
     * @param val z intrinsic size value
     */
    public void setDZ(double val) {
        if (dz != val) {
            dz = val;
            refresh();
        }
    }

    /**
     * Set the time intrinsic size value. Assumes anchor is A_DATA
     * @param val time intrinsic size value
     */
    public void setDT(double val) {
        if (dt != val) {
            dt = val;
            refresh();
        }
    }

    /** Set the X (longitudinal) limits for the Feature.
     * We set the x, dx range as the center and delta from the given
     * values and then refresh the Feature so that it will be redrawn
     * at the next update.
     * @param min The x-min.
     * @param max The x-max.
     */
    public void setXMinMax(double min, double max) {
        // View 14 only. Ends past LONGITUDE_DEFAULT_MAX are moved back by LONGITUDE_RANGE, a span
        // wider than LONGITUDE_RANGE is pulled back, and the plot's elastic Feature is kept within
        // rx2.
        if (MP != null && MP.view == 14) {
            boolean maxExtRange = max > MPlot.LONGITUDE_DEFAULT_MAX;
            boolean minExtRange = min > MPlot.LONGITUDE_DEFAULT_MAX;
            double newDX = max - min;
            if (minExtRange && maxExtRange) {
                // If both are over the default max move the range back by one wrap.
                // If min < max in incoming values we don't want to end up with
                // min > max
                if (max > min) {
                    max -= MPlot.LONGITUDE_RANGE;
                }
                min -= MPlot.LONGITUDE_RANGE;
            } else if (newDX > MPlot.LONGITUDE_RANGE) {
                max -= MPlot.LONGITUDE_RANGE;
            } else if (this.equals(MP.elasticFeature)) {
                if (max > MP.rx2 + .001 && newDX != dx) {
                    // max has been moved beyond the unwrapped boundary rx2
                    max = MP.rx2;
                } else if (minExtRange && !maxExtRange) {
                    min -= MPlot.LONGITUDE_RANGE;
                } else if ((min - max) > 180) {
                    // min to max range crosses rx2
                    max = Math.min(max + 360, MP.rx2);
                }
            }
        }
        if (min > max) {
            double temp = min;
            min = max;
            max = temp;
        }

        // The centre and width are stored, and refresh() runs only if either changed. Example: min
        // 10 and max 30 give x 20 and dx 20.
        if (dx != (max - min) || x != min + (max - min) / 2) {
            dx = max - min;
            x = min + dx / 2;
            refresh();
        }
    }

    /** Set the Y (latitudinal) limits for the Feature.
     * We set the y, dy range as the center and delta from the given
     * values and then refresh the Feature so that it will be redrawn
     * at the next update.
     * @param min The y-min.
     * @param max The y-max.
     */
    public void setYMinMax(double min, double max) {
        if (min > max) {
            double temp = min;
            min = max;
            max = temp;
        }

        if (dy != (max - min) || y != min + (max - min) / 2) {
            dy = max - min;
            y = min + dy / 2;
            refresh();
        }
    }

    /** Set the T (time) limits for the Feature.
     * We set the t, dt range as the center and delta from the given
     * values and then refresh the Feature so that it will be redrawn
     * at the next update.
     * @param min The t-min.
     * @param max The t-max.
     */
    public void setTMinMax(double min, double max) {
        if (min > max) {
            double temp = min;
            min = max;
            max = temp;
        }

        if (dt != (max - min) || t != min + (max - min) / 2) {
            dt = max - min;
            t = min + dt / 2;
            refresh();
        }
    }

    /**
     * Get the minimum time value of the feature.
     */
    public double getTMin() {
        // While dt holds its -1 default, these return t + 0.5 and t - 0.5, so check dt before
        // treating them as a range.
        return t - dt / 2;
    }

    /**
     * Get the maximum time value of the feature.
     */
    public double getTMax() {
        return t + dt / 2;
    }

    /**
     * Set the major axis size.
     * @param value Major axis size.
     */
    public void setMajor(double value) {
        setSemiMajor(value);
    }

    /**
     * Set the ellipse semi-major axis size.
     * @param value Semi-major axis (size units).
     */
    public void setSemiMajor(double value) {
        if (semiMajor != value) {
            semiMajor = value;
            refresh();
        }
    }

    /**
     * Set the minor axis size.
     * @param value Minor axis size.
     */
    public void setMinor(double value) {
        setSemiMinor(value);
    }

    /**
     * Set the ellipse semi-minor axis.
     * @param value Semi-minor axis (size units).
     */
    public void setSemiMinor(double value) {
        if (semiMinor != value) {
            semiMinor = value;
            refresh();
        }
    }

    /**
     * Set the ellipse tilt.
     * @param value The tilt angle (in degrees).
     */
    public void setTilt(double value) {
        if (tilt != value) {
            tilt = value;
            refresh();
        }
    }

    /**
     * Set the text max display zoom ratio
     * 
     * Only display features text at a smaller ratio between the zoomed and orig range
     * @param zoomRatio The ratio between the zoomed and orig range
     */
    @InternalUseOnly
    public void setTextZoomRatio(double zoomRatio) {
        // This does not call refresh(), so the new ratio takes effect at the next draw.
        if (textZoomRatio != zoomRatio) {
            textZoomRatio = zoomRatio;
        }
    }
    
    /**
     * Set the feature max display zoom ratio
     * 
     * Only display feature at a smaller ratio between the zoomed and orig range
     * @param zoomRatio The ratio between the zoomed and orig range
     */
    @InternalUseOnly
    public void setFeatureZoomRatio(double zoomRatio) {
        if (featureZoomRatio != zoomRatio) {
            featureZoomRatio = zoomRatio;
        }
    }

    /**
     * Delete a Feature.
     */
    public void delete() {
        if (name != null) {
            MP.removeFeature(name);
        } else if (layer != null) {
            layer.feature = null;
        }
    }

    /**
     * Check for whether a Feature is enabled.
     * @param mode 0 to check only the global enable; otherwise the sign of
     *             mode is compared against the BStore enable bit.
     * @return The enable status of the Feature.
     */
    @Override
    public boolean isEnabled(int mode) {
        if ((enable & 1) == 0) {
            return false;
        } else if (mode == 0) {
            return true;
        }
        // For a non-zero mode the result depends on the BStore bit (4). mode > 0 is true only when
        // BStore is clear, and mode < 0 only when it is set. Example: the default enable 0xFB has
        // BStore clear, so isEnabled(1) is true and isEnabled(-1) is false.
        return (mode > 0) ^ ((enable & 4) != 0);
    }

    /**
     * Configure a Feature interactively.
     */
    public void configure() {
        // Metadata appears in the menu only once metadata has been set.
        String menuItems = "Rename,Delete,Enable,Type,Line,Anchor,Dialog,Query";
        if (metadata != null) {
            menuItems += ",Metadata";
        }
        new GMenu(MP, "Feature.cfg", menuItems, 0, 0, this);
    }

    /**
     * Process a message for this Feature
     * @param msg Message to process.
     */
    @Override
    public int processMessage(Message msg) {
        String text = Convert.o2s(msg.data);

        // An unknown FEATURE.CFG item warns but still returns 1. Only an unknown message name
        // returns 0.
        if (msg.name.equals("FEATURE.CFG")) {
            if (text.equals("RENAME")) {
                new GPrompt(MP, "Name", name, 0, this);

            } else if (text.equals("QUERY")) {
                new GQuery(MP, "Feature " + name, this, 0, this);

            } else if (text.equals("ENABLE")) {
                new GMenu(MP, "Enable",
                        "Global,Labels,BStore,Thin,Base,Zoom,FastBase,FastZoom",
                        enable, 1024, this);

            } else if (text.equals("TYPE")) {
                // This list repeats typeList and must keep the same order.
                new GMenu(MP, "Type",
                        "Symbol,Data,HLine,VLine,Box,Circle,Oval,Elps," +
                        "Ltag,Rtag,Ttag,Btag,Dtag,Peak,IPlot,VRide,OSymbol,Text,Inverse,Tri,Filled,XLine,YLine,HBar,VBar,DLine,CustomTag",
                        type, 1024, this);

            } else if (text.equals("ANCHOR")) {
                new GMenu(MP, "Anchor", anchorList, anchor, 0, this);

            } else if (text.equals("METADATA")) {
                new GQuery(MP, "Feature " + name, this, "Metadata", 0, this);

            } else if (text.equals("DELETE")) {
                if (layer != null && layer instanceof LayerDrawable) {
                    ((LayerDrawable)layer).removeDrawable(this);
                } else {
                    MP.removeFeature(name);
                }

            } else if (text.equals("LINE")) {
                line.configure();

            } else if (text.equals("DIALOG")) {
                dialog();

            } else {
                Shell.warning("FEATURE: Unknown message name=" + msg.getName() +
                        " data=" + msg.getData());
            }

        } else if (msg.name.equals("ENABLE")) {
            setEnable(msg.info);

        } else if (msg.name.equals("TYPE")) {
            type = msg.info;
            refresh();

        } else if (msg.name.equals("ANCHOR")) {
            setAnchor(msg.info);

        } else if (msg.name.equals("NAME")) {
            setName(text);
        } else if (msg.name.equals("RENAME")) {
            setName(text);
        } else if (msg.name.equals("NEWNAME")) {
            setName(text);
        } else if (msg.name.equals("FEATURE.DIALOG")) {
            // Read the dialog data from the returned table and set the
            // values of the feature.  If ZOOMTO is the action, zoom.
            Table tbl = (Table) msg.data;
            String action = tbl.getS("DIALOG.VALUE");
            setX(tbl.getD("X.VALUE"));
            setY(tbl.getD("Y.VALUE"));
            setZ(tbl.getD("Z.VALUE"));
            setText(tbl.getString("TEXT.VALUE"));
            if (action.equals("ZOOMTO")) {
                double zr = tbl.getD("ZOOMRANGE.VALUE");
                // The zoom box is {x1, x2, y1, y2}. Example: x=10, y=20 and zr=5 give {5, 15, 15,
                // 25}.
                double[] zoom = {x - zr, x + zr, y - zr, y + zr};
                MP.mh.processMessage(new Message("ZOOM", 0, zoom));
            }
        } else {
            Shell.warning("FEATURE: Unknown message name=" + msg.getName() +
                    " data=" + msg.getData());
            return 0;
        }

        return 1;
    }

    /** Interactive dialog to set Feature properties.*/
    public void dialog() {
        String sticky = "Apply,ZoomTo";
        String actions = "Submit,Cancel," + sticky;
        String ptext = (text == null ? "null" : text);
        GValue gx, gy, gz;
        boolean geo = (MP.view == 11 || MP.view == 14 ||
                MP.view == 12 || MP.view == 13);

        // Hereafter we assume all Features are A_DATA.
        GDialog gd = new GDialog(MP, "Feature.Dialog", 250, 75,
                actions, sticky, 0, this);
        new GPrompt(gd, "Text", ptext, 16, this);
        gx = new GValue(gd, "X  ", x, MP.orx1, MP.orx2, 1.0, 16, this);
        gy = new GValue(gd, "Y  ", y, MP.ory1, MP.ory2, 1.0, 16, this);
        gz = new GValue(gd, "Z  ", z, MP.orz1, MP.orz2, 1.0, 16, this);
        // ZoomRange starts at a tenth of the smaller original span, with a hundredth of it as both
        // minimum and step. Example: spans of 100 and 40 give a start of 4, minimum 0.4 and
        // maximum 40.
        double zr = Math.min(Math.abs(MP.orx2 - MP.orx1), Math.abs(MP.ory2 - MP.ory1));
        new GValue(gd, "ZoomRange", zr / 10, zr / 100, zr, zr / 100, 16, this);
        if (geo) {
            gx.setTitle("Lon");
            gy.setTitle("Lat");
            gz.setTitle("Alt");
        }
        gd.resize(1);
    }

    /**
     * Set the MPlot associated with the Feature.
     * @param plot The associated MPlot
     */
    @Override
    public void setMPlot(MPlot plot) {
        MP = plot;
        line.setPlot(plot);
        // a grouped Feature not tied to a layer is added to its group in the plot
        if (hasGroup() && layer == null) {
            plot.addFeatureToGroup(this);
        }
    }

    /**
     * Set the MPlot associated with the Feature.
     * @param plot The associated MPlot
     */
    public void setPlot(MPlot plot) {
        setMPlot(plot);
    }

    /**
     * Set the layer containing this Feature by name.
     * @param layerName The name of the parent Layer.
     */
    public void setLayer(String layerName) {
        this.layerName = layerName;
        // layerName is kept even when there is no plot or no layers yet, or the name matches
        // nothing. In those cases the layer field is left as it was.
        if (MP == null || MP.layers == null || MP.layers.size() == 0) {
            return;
        }
        Layer lay = (Layer) MP.layers.get(layerName);

        if (lay != null) {
            setLayer(lay);
        }
    }

    /**
     * Set the layer
     * @param layer the layer
     */
    public void setLayer(Layer layer) {
        this.layer = layer;
        line.setParent(layer);
    }

    String getLayerName() {
        return layerName;
    }

    /**
     * Returns the plot to which this feature is associated
     * @return the plot
     */
    public MPlot getPlot() {
        return getMPlot();
    }

    /**
     * Return the associated layer, or the plot's base layer if none is set.
     */
    public Layer getLayer() {
        // The fallback to the base layer is not stored, so a later change of base layer is
        // followed.
        Layer result = layer;
        if (result == null && MP != null) {
            result = MP.getBaseLayer();
        }
        return result;
    }

    /**
     * Convert this Feature to a data table format, suitable for
     * saving to disk.
     */
    @Override
    public Table toTable() {
        Table ft = new Table();
        Color color = line.getColor();

        ft.put("NAME", name);
        ft.put("TYPE", getType());
        if (isType(SYMBOL)) {
            ft.put("SYMBOL", line.getSymbol().getName());
        }
        // ANCHOR is written only when the anchor is not Data (1). T and DT are written only when
        // dt is not exactly -1.
        if (anchor != 1) {
            ft.put("ANCHOR", getAnchor());
        }
        if (color != null) {
            ft.put("COLOR", MColor.toString(color));
        }
        ft.put("X", x);
        ft.put("Y", y);
        ft.put("Z", z);
        if (dt != -1.0) {
            ft.put("T", t);
        }
        ft.put("DX", dx);
        ft.put("DY", dy);
        ft.put("DZ", dz);
        if (dt != -1.0) {
            ft.put("DT", dt);
        }
        if (text != null) {
            ft.put("TEXT", text);
        }
        if (metadata != null) {
            ft.put("METADATA", metadata);
        }
        if (group != null) {
            ft.put("GROUP", group);
        }
        return ft;
    }

    /**
     * Initialize a Feature from an input Table definition.
     */
    public void fromTable(Table t) {
        KeyObject.setKeys(this, t);
    }

    /**
     * Check if the Feature is of the requested type.
     * @param typeOptionMask Bit mask of desired type values.
     */
    public final boolean isType(int typeOptionMask) {
        if (MP != null) {
            if (MP.xvy) {
                if ((typeOptionMask & (HLINE | XLINE)) != 0) {
                    typeOptionMask |= (HLINE | XLINE);
                }
                if ((typeOptionMask & (VLINE | YLINE)) != 0) {
                    typeOptionMask |= (VLINE | YLINE);
                }
            } else {
                if ((typeOptionMask & (VLINE | XLINE)) != 0) {
                    typeOptionMask |= (VLINE | XLINE);
                }
                if ((typeOptionMask & (HLINE | YLINE)) != 0) {
                    typeOptionMask |= (HLINE | YLINE);
                }
            }
        }
        return ((type & typeOptionMask) != 0);
    }

    /**
     * Utility method for Feature subclasses, so they can override to respond to the data value
     *
     *
     * @param ref
     */
    @InternalUseOnly
    public void setRef(Object ref) {
    }

    /** 
     * Return two points as {min, max} in pixel ranges
     * 
     * Generally this calculation is expensive, so the min, max range is only
     * calculated when it is needed.
     */
    private MPoint[] calcCircleMinMaxPoints() {
        MPoint pixMin = new MPoint();
        MPoint pixMax = new MPoint();
                
        // Note that the incoming data coordinates of x,y, and z are the coordinates
        // of the center of the circle
        MP.tpix.flags = 64; // compute marginal points even if not visible
        MP.getPoint(x - dx / 2, y - dy / 2, z - dz / 2, pixMin);
        MP.getPoint(x + dx / 2, y + dy / 2, z + dz / 2, pixMax);
        MP.tpix.flags = 1;
        
        if (pixMax.x < pixMin.x) {
            int i = pixMin.x;
            pixMin.x = pixMax.x;
            pixMax.x = i;
        }
        if (pixMax.y < pixMin.y) {
            int i = pixMin.y;
            pixMin.y = pixMax.y;
            pixMax.y = i;
        }

        // Expand the smaller extent on both sides by the difference between the extents.
        int diffPixelsX = pixMax.x - pixMin.x;
        int diffPixelsY = pixMax.y - pixMin.y;
        int pixelsXGTY = diffPixelsX - diffPixelsY;
        if (pixelsXGTY > 0) {
            pixMin.y -= pixelsXGTY;
            pixMax.y += pixelsXGTY;
        } else {
            pixMin.x += pixelsXGTY;
            pixMax.x -= pixelsXGTY;
        }
        MPoint[] minMaxPoints = {pixMin, pixMax};
        return minMaxPoints;
    }

    /**
     *
     * @param pos The screen position to test
     * @param dpx x test distance: -2=always true, -1=use default distance, 0=must be inside, >0 = test within dpx.
     * @param dpy y test distance.
     * @return true if the Feature is at the given position
     */
    @Override
    public boolean isAtPosition(Position pos, int dpx, int dpy) {
        // If the position is not within the Feature bounds, test to see if it
        // is within dpx/dpy pixels from the Feature position.
        MPoint pixMin = new MPoint();
        MPoint pixMax = new MPoint();

        // pix is the Feature's position as draw last projected it, not a fresh projection of x and y.
        double maxDX = getMaxDX();
        double maxDY = getMaxDY();
        
        boolean validAxisBoundsX = false;
        if (maxDX == 0 && maxDY == 0) {
            // small. Use just pix position.
            pixMin.x = pixMax.x = pix.x;
            pixMin.y = pixMax.y = pix.y;
        } else if (isType((CIRC))) {
            MPoint[] minMax = calcCircleMinMaxPoints();
            pixMin = minMax[0];
            pixMax = minMax[1];
        } else {
            // use drawn dimensions.
            MP.getPoint(x - maxDX / 2, y - maxDY / 2, z - dz / 2, pixMin);
            MP.getPoint(x + maxDX / 2, y + maxDY / 2, z + dz / 2, pixMax);
            if (pixMax.x < pixMin.x) {
                int i = pixMin.x;
                pixMin.x = pixMax.x;
                pixMax.x = i;
            }
            if (pixMax.y < pixMin.y) {
                int i = pixMin.y;
                pixMin.y = pixMax.y;
                pixMax.y = i;
            }
        }
        MPoint posPix = new MPoint();
        MP.getPoint(pos, posPix);
        
        // a wrapped Feature spans outside its pixel bounds rather than inside them
        if (MP.view == 14 && Math.abs(pixMax.x - pixMin.x) > (maxDX + 10) * MP.mxx) {
            validAxisBoundsX = posPix.x > (pixMax.x) || posPix.x < (pixMin.x);
            if (!validAxisBoundsX) {
                return false;
            }
        }
        // -2 accepts an axis outright. When both are 0, the point must be inside. -1 takes the
        // default tolerance below.
        boolean okX = dpx == -2 || validAxisBoundsX;
        boolean okY = dpy == -2;
        if (isType(BOX | CIRC | OVAL | ELPS | HBAR | VBAR | DLINE)) {
            okX = okX || (pixMin.x <= posPix.x && posPix.x <= pixMax.x) || isType(HBAR);
            okY = okY || (pixMin.y <= posPix.y && posPix.y <= pixMax.y) || isType(VBAR);
        } else {
            // assume dx, dy not enclosing a box
            okX = okX || isType(HLINE);
            okY = okY || isType(VLINE);
        }
        if (okX && okY) {
            return true;
        } // if not at position but not looking for either side
        else if (dpx == 0 && dpy == 0) {
            return false;
        }

        // The default tolerance is 4 pixels, or half the symbol size for a Symbol Feature.
        int defDP = (type & SYMBOL) == 0 ? 4 : (line.getSymbolSize() / 2);
        if (dpx == -1) {
            dpx = defDP;
        }
        if (dpy == -1) {
            dpy = defDP;
        }
        okX = okX || (dpx >= 0 && (Math.abs(posPix.x - pix.x) < dpx));
        okY = okY || (dpy >= 0 && (Math.abs(posPix.y - pix.y) < dpy));
        return okX && okY;
    }

    /**
     * This is the same test as isAtPosition, applied to an already projected pixel and without the
     * wrapped-longitude check.
     */
    boolean isAtPix(MPoint posPix, int dpx, int dpy) {
        // TODO: see if we can combine this with other is{position} method.
        MPoint pixMin = new MPoint();
        MPoint pixMax = new MPoint();
        
        if (getMaxDX() == 0 && getMaxDY() == 0) {
            // small. Use just pix position.
            pixMin.x = pixMax.x = pix.x;
            pixMin.y = pixMax.y = pix.y;
        } else if (isType((CIRC))) {
            MPoint[] minMax = calcCircleMinMaxPoints();
            pixMin = minMax[0];
            pixMax = minMax[1];
        } else {
            // use drawn dimensions
            double maxDX = getMaxDX();
            double maxDY = getMaxDY();

            MP.getPoint(x - maxDX / 2, y - maxDY / 2, z - dz / 2, pixMin);
            MP.getPoint(x + maxDX / 2, y + maxDY / 2, z + dz / 2, pixMax);
            if (pixMax.x < pixMin.x) {
                int i = pixMin.x;
                pixMin.x = pixMax.x;
                pixMax.x = i;
            }
            if (pixMax.y < pixMin.y) {
                int i = pixMin.y;
                pixMin.y = pixMax.y;
                pixMax.y = i;
            }
        }
        // Test to see if the point lies within this Features bounds.

        boolean okX = (dpx == -2);
        boolean okY = (dpy == -2);
        if (isType(BOX | CIRC | OVAL | ELPS | HBAR | VBAR | DLINE)) {
            okX = okX || (pixMin.x <= posPix.x && posPix.x <= pixMax.x) || isType(HBAR);
            okY = okY || (pixMin.y <= posPix.y && posPix.y <= pixMax.y) || isType(VBAR);
        } else {
            // assume dx, dy not enclosing a box
            okX = okX || isType(HLINE);
            okY = okY || isType(VLINE);
        }
        if (okX && okY) {
            return true;
        } // if not at position but not looking for either side
        else if (dpx == 0 && dpy == 0) {
            return false;
        }

        int defDP = (type & SYMBOL) == 0 ? 4 : (line.getSymbolSize() / 2);
        if (dpx == -1) {
            dpx = defDP;
        }
        if (dpy == -1) {
            dpy = defDP;
        }
        okX = okX || (dpx >= 0 && (Math.abs(posPix.x - pix.x) < dpx));
        okY = okY || (dpy >= 0 && (Math.abs(posPix.y - pix.y) < dpy));
        return okX && okY;
    }

    public void setBoundsFromTable(Table tblWithOuterBounds) {
        if (tblWithOuterBounds.containsKey("XMIN")) {
            double xmin = tblWithOuterBounds.getD("XMIN.VALUE");
            double xmax = tblWithOuterBounds.getD("XMAX.VALUE");
            double ymin = tblWithOuterBounds.getD("YMIN.VALUE");
            double ymax = tblWithOuterBounds.getD("YMAX.VALUE");
            setXMinMax(xmin, xmax);
            setYMinMax(ymin, ymax);
        } else {
            // This path assigns the fields directly and does not call refresh(). T and DT are read
            // only when DT is present.
            x = tblWithOuterBounds.getD("X");
            y = tblWithOuterBounds.getD("Y");
            dx = tblWithOuterBounds.getD("DX");
            dy = tblWithOuterBounds.getD("DY");
            if (tblWithOuterBounds.containsKey("DT")) {
                t = tblWithOuterBounds.getD("T");
                dt = tblWithOuterBounds.getD("DT");
            }
        }
    }

    public void setBoundsFromTableTime(Table tblWithOuterBounds) {
        if (tblWithOuterBounds.containsKey("XMIN")) {
            double tmin = tblWithOuterBounds.getD("TMIN.VALUE");
            double tmax = tblWithOuterBounds.getD("TMAX.VALUE");
            // Equal TMIN and TMAX leave t and dt untouched.
            if (tmin != tmax) {
                setTMinMax(tmin, tmax);
            }
        }
        setBoundsFromTable(tblWithOuterBounds);
    }

    /**
     * Return the Feature group
     *
     * @return Name of the Feature group (or null if not set)
     */
    public String getGroup() {
        return group;
    }

    /**
     * indicates whether the feature is part of a group
     *
     * @return true if a non-empty group is set
     */
    public boolean hasGroup() {
        return group != null && !group.isEmpty();
    }

    /**
     * Set a Feature group
     *
     * @param group
     */
    public void setGroup(String group) {
        // A null group throws NullPointerException here. With a plot attached, a Feature that
        // already had a group is moved from it; otherwise it is added to the new group.
        if (group.equals(this.group)) {
            return;
        }
        String oldGroup = this.group;
        this.group = group;
        if (MP != null) {
            if (oldGroup != null && !oldGroup.isEmpty()) {
                MP.moveFeatureToGroup(oldGroup, this);
            } else {
                MP.addFeatureToGroup(this);
            }
        }
    }

    /**
     * from Table description, set line parameters for this Feature.
     * @param tbl
     */
    public void setLine(Table tbl) {
        KeyObject.setKeys(getLine(), tbl);
    }

    /** Show Feature metadata. */
    @InternalUseOnly
    public void displayMetaData() {
        new GMenu(MP, "Metadata", getMetadata().toString(),
                0, 0, this);
    }

    public Object getMetadata() {
        return metadata;
    }

    public void setMetadata(Object metadata) {
        this.metadata = metadata;
    }
    /**
     * These are the masks used by isIconAndTextOnly.
     */
    final static int SYMBOL_AND_TEXT = (SYMBOL | TEXT);
    final static int ALL_TAGS = (LTAG | RTAG | TTAG | BTAG | DTAG | CUSTOMTAG);

    /**
     * Get a popup image for the cursor pin, centered in a 50-pixel
     * size image.
     */
    Image getPopupImage() {
        // a Feature with a symbol uses the symbol image
        if ((type & SYMBOL) != 0 && line != null && line.getSymbol() != null) {
            return line.getSymbol().getImage(50, 50, line.getColor());
        }
        BufferedImage img = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
        int center = 50 / 2;

        double max = Math.max(dx, dy);
        // The larger of dx and dy maps to 25 pixels. Example: dx 4 and dy 2 give w 25 and h 12.
        // With both zero, the division gives NaN and the casts give 0.
        int w = (int) (dx / max * center);
        int h = (int) (dy / max * center);

        img.createGraphics();
        Graphics2D g2d = (Graphics2D) img.getGraphics();
        g2d.setColor(line.getColor());

        // Shapes start at the image centre and extend toward the lower right. Here the fill is
        // drawn after the outline, over it.
        if ((type & BOX) != 0) {
            g2d.drawRect(center, center, w, h);
        } else if ((type & CIRC) != 0) {
            g2d.drawOval(center, center, center / 2, center / 2);
        } else if ((type & OVAL) != 0) {
            g2d.drawOval(center, center, w, h);
        } else if ((type & TRI) != 0) {
            drawTriangle(center, center, (int)dx, g2d);
        }

        if ((type & FILLED) != 0) {
            g2d.setColor(line.getFillColor());
            if ((type & BOX) != 0) {
                g2d.fillRect(center, center, w, h);
            }
            if ((type & CIRC) != 0) {
                g2d.fillOval(center, center, center / 2, center / 2);
            }
            if ((type & OVAL) != 0) {
                g2d.fillOval(center, center, w, h);
            }
        }

        return img;
    }

    int[] getPixelXY() {
        return new int[]{pix.x, pix.y};
    }

    /**
     * Make this Feature the MPlot's elastic Feature, or clear it.
     * @param stretchable
     */
    @ProvisionalUseOnly("prototype version: API could change")
    public void setElastic(boolean stretchable) {
        // Only a plot-level Feature (one without a layer) can be elastic. An existing elastic
        // Feature is replaced, with a warning.
        if (stretchable) {
            if (MP != null && this.layer == null) {
                if (MP.elasticFeature != null) {
                    Shell.warning("Overriding current elastic Feature " + MP.elasticFeature + " with Feature " + this);
                }
                MP.setElasticFeature(this);
            } else {
                String msg = "setElastic not allowed on Feature " + this;
                msg += " Only Features associated with MPlot and not with a layer are eligible to be the MPlot elastic Feature.";
                Shell.warning(msg);
            }
        } else {
            if (MP.elasticFeature != null && MP.elasticFeature != this) {
                Shell.warning("This Feature is not the MPlot elastic Feature, so delesecting does nothing : " + this);
            } else {
                MP.setElasticFeature(null);
            }
        }
    }

    public static void setWarningFeatureNotDrawn(boolean warn) {
        warningFeatureNotDrawn = warn;
    }

    public static boolean isWarningFeatureNotDrawn() {
        return warningFeatureNotDrawn;
    }
    
    /**
     * For unit test development only.  Allows the last drawn pixel bounds of
     * the feature to be set programmatically.
     * @param ix1Last
     * @param ix2Last
     * @param iy1Last
     * @param iy2Last 
     */
    @InternalUseOnly("For testing purposes only")
    public void setPixelLoc4Testing(int ix1Last, int ix2Last, int iy1Last, int iy2Last) {
        this.ix1Last = ix1Last;
        this.ix2Last = ix2Last;
        this.iy1Last = iy1Last;
        this.iy2Last = iy2Last;
    }
    
    /**
     * Returns the Feature in its Table form as a string.
     *
     * @return Feature in Table form.
     */
    @Override
    public String toString() {
        return this.toTable().toString();
    }
}
