/*
 * Keeps a set of positioned points with their attributes and draws them on MP as symbols, labels,
 * connecting lines, vectors, cones, ellipses, ellipsoids or grid clusters. setFile works out byte
 * offsets and formats for each component of a type 5000 DataFile or a ListFile. process then
 * unpacks each record with getPoint5000 or getPointListFile and stores it through addPoint;
 * setPoint, mergePoint and copyPoint take points from tables instead. The points array either
 * grows or works as a ring starting at firstPoint, and it may hold null slots that pointsNulled
 * hands back for reuse. Each draw first runs setDrawingConfig, which sets shared working flags
 * that drawPoint and its helpers read, then walks the ring applying the time window, visibility
 * filter and highlight settings. Selection by pixel or great-arc distance updates select or the
 * multi-selection cache and sends SELECT/DESELECT messages and popups.
 */
package nxm.sys.libg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.ListFile;
import nxm.sys.inc.MidasColor;
import nxm.sys.inc.PlotFile;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.GeodeticUtil;
import nxm.sys.lib.Message;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.PredicateType;
import nxm.sys.lib.StateVector;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;
import nxm.sys.lib.Transform;
import nxm.sys.lib.XmUtil;
import nxm.sys.prim.plot;

/**
 * Draw positions and corresponding attributes
 */
public class LayerT5 extends Layer implements LayerSelectableObjects {

    /** Nearest selection mode choices, used by getNearest(..) and setAutoSelectMode(..) */
    public static final String selectionModes = "Pixel,GreatArc"; // 1=Pixel distance 2=Great arc/RWC distance

    /** Nearest selection mode: nearest position by Pixel-distance, used by getNearest(..) and setAutoSelectMode(..) */
    public static final int NEAREST_BY_PIXELS = 1; // 1=pixel distance

    /** Nearest selection mode: nearest position by Great Arc distance, used by getNearest(..) and setAutoSelectMode(..) */
    public static final int NEAREST_BY_GREAT_ARC = 2; // 2=great arc/RWC distance

    /** Field draw choices used by setField(""), getField(),... & "Symbols,Labels,Elps,Cones,Connect" */
    public static final String fieldList = "Symbols,Labels,Elps,Cones,Connect";

    /** Field draw mode: draw a symbol at each position (like LayerPoint) */
    public static final int SYMBOLS = 1; // 001

    /** Field draw mode: draw in FLAG "NAME" if available else in NAME field at each position (like LayerPoint) */
    public static final int LABELS = 2; // 010

    /** Field draw mode: draw ellipse from [ELPS] fields of the data */
    public static final int ELLIPSES = 4;

    /** Field draw mode: draw cones */
    public static final int CONES = 8;

    /** Field draw mode: connect successive points flagged by the [CONN] field of the data */
    public static final int CONNECT = 16;

    /** Flag draw modes, ConeFlagHoriz + ConeFlagVert = Double Cone, used by setFlags("") */
    public static final String flagsList = "ConeFlagHoriz,ConeFlagVert,TimeScaleLabels,AutoScaleLabels,FillCones";

    /**
     * Cone flag bits can be combined. With both CONE_FLAG_HORIZ and CONE_FLAG_VERT set (value 3),
     * drawCone draws both cross sections and draws the vertical one with line type 2 instead of 1.
     */
    public static final int CONE_FLAG_HORIZ = 1; // 01

    public static final int CONE_FLAG_VERT = 2; // 10

    /**
     * On a time x-axis, setDrawingConfig sets _connectAll while this bit is clear, so every drawn
     * point is then joined to the previous one.
     */
    public static final int SHOW_TIME_SCALE_LABELS = 4;

    /**
     * When this bit is cleared, drawPosSymbolLabel draws every label regardless of the tlreg zoom
     * test, and draws labels and symbols even when the pixel lies outside the image.
     */
    public static final int AUTO_SCALE_LABELS = 8;

    /**
     * Makes drawCone and drawEllipse first paint a translucent filled shape (line type 8) under
     * the outline.
     */
    public static final int FILL_CONES = 16;

    /**
     * Popup opened by drawPopup for one point; closeCurrentPopups closes it together with any
     * multi-selection popups.
     */
    private PopUpHTML htmlPopup;

    /**
     * Set by setupListFile. It makes process, setDrawingConfig and setSizeWithForceOpt use the
     * ListFile offsets (bPosX and the like) instead of the type 5000 offsets (bPos and the like).
     */
    private boolean isListFile = false;

    /**
     * findGraphRange rebuilds the symmetric graph range on its first call. After that it rebuilds
     * an axis only when that axis's upper bound has fallen below the largest point extent.
     */
    private boolean firstPassFindGraphRange = true;

    /**
     * Chosen by setDataType: any type starting with "xyz" is Cartesian. It controls whether the
     * x/y margins apply, and whether drawEllipsoid places the center by geodetic or Cartesian
     * coordinates.
     */
    private boolean isGeodeticData = true;

    /**
     * When true, findRange copies MP's current rx/ry bounds, and updateRange never calls
     * MP.findRange.
     */
    private boolean ignoreRange = false;

    /**
     * Splits selection keys on commas or vertical bars and drops surrounding whitespace. For
     * example, "name, pos|time" gives NAME, POS and TIME once setSelectionKeys has upper-cased it.
     */
    private static final String SPLIT_REGEX = "\\s*[,|]\\s*";

    /**
     * Point storage. Only the first numSpotsUsedInPointsArray slots are in use, and any of them
     * may be null after a delete. In ring mode the oldest point sits at firstPoint and readers
     * walk circularly from there. Each stored point records its slot in indexInPointsObject.
     */
    private Point3D[] points = null;

    /**
     * When set, draw may hand drawing over to RegionGroup; setShowClusters forces formRegionGroups
     * on so the grid has points in it.
     */
    private boolean showClusters;

    /**
     * When true, every stored point is also filed in regionGroups, and it is taken out again on
     * delete or overwrite.
     */
    private boolean formRegionGroups;

    /**
     * RegionGroup grid, one cell per 20 degrees
     */
    RegionGroup[][] regionGroups = new RegionGroup[MPlot.LONGITUDE_RANGE / 20][MPlot.LATITUDE_RANGE / 20];

    /**
     * setDrawingConfig recomputes these five flags at the start of every draw; they tell drawPoint
     * which geometric parts to render for each point.
     */
    private boolean doPosp;

    private boolean doVec;

    private boolean doCones;

    private boolean doEllipses;

    private boolean doPos;

    /**
     * Count of slots in use, including nulled ones. It is also the modulus for the circular walks
     * in draw and in the selection searches.
     */
    int numSpotsUsedInPointsArray = 0;

    /**
     * Slots freed by deletePoint and deletePoints. addPoint reuses the most recently freed slot
     * first, and clear replaces the whole stack.
     */
    private Stack<Integer> pointsNulled = new Stack<Integer>();

    /**
     * -1 means the array only grows. Any other value turns on ring mode: the value is then the
     * slot of the oldest point, and it moves forward each time a full array overwrites that point.
     */
    private int firstPoint = -1;

    /**
     * Cap on the array length in ring mode. At the default of -1 every length already reaches the
     * cap, so a full ring-mode array is never grown and new points overwrite old ones.
     */
    private int maxPointsSize = -1;

    /**
     * Auto-select configuration and control
     */
    private int autoSelMode = NEAREST_BY_GREAT_ARC; // 1=pixel distance 2=great arc/RWC distance

    /**
     * Largest distance accepted by auto-selection in position mode. It is passed as the range to
     * selectNearest, and the great-arc search measures distance in meters.
     */
    private double autoSelRange = 500000.; // meters

    /**
     * Bit mask over "Click,Motion,Drag", set by setAutoSelectEnable or the menu.
     * processMouseMessage acts only when the bit for the event type is set.
     */
    private int autoSelEnable = 0; // when enabled, select on mouse click, motion, or drag

    /**
     * Redraw configuration parameters
     */
    @Deprecated
    public int field = -1;

    /**
     * Slot of the single selected point, or -1. draw paints that point a second time at the end of
     * its first pass so it appears on top.
     */
    @Deprecated
    public int select = -1; // index into points[]

    /**
     * Slots found by a multi-select. getAllSelectedObjects fills it in walk order and then
     * reverses it, so nextCachedSelected takes the last-found point first.
     */
    private ArrayList<Integer> allSelected = new ArrayList<Integer>();

    @Deprecated
    public double tlreg = 10.0; // threshold at which to start plotting labels

    /**
     * Symbols on connected points are drawn only while the view extent is below this value; the
     * default of infinity always allows them.
     */
    private double ptSymbolReg = Double.POSITIVE_INFINITY; // threshold to show symbols

    /**
     * Keys shown in the selected point's label
     */
    private String[] selectedKeys = null;

    /**
     * Byte pointer indexes into a record of incoming byte data. These variables get set up by LayerT5. setFile(). Pour
     * through this function if wondering which of them matter and when/why.
     */
    private int bName = -1;

    private int bPos = -1; // [POS] component offset

    private int bPosp = -1; // [POSP] component offset, used as the cone center or vector end

    private int bCone = -1; // cone attributes. Used in conjunction with [POSP] component.

    private int bElps = -1; // ellipse attributes ( Major axis, Minor axis and tilt angle)

    private int bFlag = -1; // [FLAG] component for flagging the points. Used to supplement or override other components
                            // in (Point.drawPoint)

    private int bConn = -1; // [CONN] component. Used to indicate whether a line should be drawn between two points

    private int bNote = -1; // [NOTE] component offset

    private int bHdg = -1; // heading (degrees)

    int bVec = -1; // vector position offset

    int bTime = -1; // time offset

    int bMeta = -1; // meta data offset

    int bColor = -1; // color offset

    int bSymbol = -1; // symbol offset

    private int bEllipsoid = -1; // ellipsoid offset

    private int dVec = -1; // vector dimension: 2D=2, 3D=3

    /**
     * These formats give getPoint5000 the string byte lengths (via Data.getBPA) and tell cone and
     * metadata reads how to interpret their bytes.
     */
    private String fName = null;// component format

    private String fNote = null;// component format

    private String fCone = null;// component format

    private String fMeta = null;// component format

    private String fColor = null;// component format

    private String fSymbol = null;// component format

    /**
     * Built from the data file in setFile; getPoint5000 uses it to convert POS, POSP and vector
     * ends to lon/lat/alt when toLLA is set.
     */
    private Transform transform = null;

    /**
     * True when the file's x units equal 1; together with SHOW_TIME_SCALE_LABELS it decides
     * _connectAll.
     */
    private boolean timeAxis = false;

    /**
     * Label text settings
     */
    private int fontsize = 0;

    /**
     * Label font built by setFontSize. draw swaps it into MP.gc only when fontsize is positive and
     * symbols are shown, and restores the previous font afterwards.
     */
    private Font font = null;

    /**
     * Working variables
     */
    Pix pix = null;

    /**
     * Set only for DataFile input and stays null for ListFile and in-memory layers; setSize,
     * setTime and the time-window setters branch on that.
     */
    private DataFile df = null;

    /**
     * Cone settings
     */
    private int conic = 1;

    private int cdiv = 60;// number of segments per circular cone cross section

    private double cangle = 1.; // default cone angle if the angle isn't in the data stream

    /**
     * Passed unchanged to every MP.drawCone call.
     */
    private double crange = 0.0;

    /**
     * Slices per axis in drawEllipsoid's wire cage; setEllipsoidSlices keeps the count odd.
     */
    private int eSlices = 3;

    private boolean leftLabels = false;

    /**
     * In drawPoint this color overrides every other color of the selected point; null switches the
     * override off.
     */
    private Color selectColor = Color.RED;

    /**
     * User configurable flags for rendering variations
     */
    private int flags = CONE_FLAG_HORIZ | AUTO_SCALE_LABELS;

    /**
     * Gates draw. File layers set it once process has run; pipes and empty files set it at size
     * time, so draw does not walk a points array that process has not filled yet.
     */
    private boolean initialized = false;

    /**
     * Set in setFile when the file's reference frame is anything other than "NONE"; getPoint5000
     * then converts POS, POSP and vector ends.
     */
    private boolean toLLA = false; // indicates if data conversion to LLA is needed

    private boolean _labelZoom = false; // zoom for labels

    private boolean _symbolZoom = false; // zoom for symbols

    private boolean _symbols = false; // working variable

    private boolean _labels = false; // working variable

    private boolean _connect = false; // working variable

    private boolean _connectAll = false; // working variable

    private boolean _selected = false; // working variable

    private Color _color = null; // working variable shared between drawPoint and drawPosSymbolLabel;

    private boolean _showAll = false; // working variable; true if all displayed are on the screen

    /**
     * While false, the next updateRange call replaces the extents instead of widening them.
     */
    private boolean minMaxSet = false;

    /**
     * Layer extents built by updateRange, with the x/y margins included; findRange and draw's
     * _showAll test read them.
     */
    private double minLon = 0.0, maxLon = 0.0, minLat = 0.0, maxLat = 0.0;

    private double minAlt = 0.0, maxAlt = 0.0;

    /**
     * Multiplier applied to the vector values in getPoint5000 before they are added to the
     * position; at 0 the vector end equals the position.
     */
    private double vscale = 0.0;

    /**
     * In 2D with quickDraw set, getVisiblePoint keeps only points that hit the view and skips the
     * neighbour and line tests.
     */
    private boolean quickDraw = false;

    /**
     * Point built by matchTimePoint for the active time.
     */
    private Point3D timePoint = null;

    /**
     * ListFile Integration member variables:
     */
    private char ellipseMajorFormat;

    private char ellipseMinorFormat;

    private char ellipseTiltFormat;

    private char ellipsoidMajorFormat;

    private char ellipsoidMinorFormat;

    private char ellipsoidMedianFormat;

    private char ellipsoidRotationXFormat;

    private char ellipsoidRotationYFormat;

    private char ellipsoidRotationZFormat;

    /**
     * ' ' means the record has not been found yet. While a format is still ' ', setupListFile
     * keeps adding record sizes to the matching running offset. After setup the field holds the
     * record's type letter, which Convert.data2d uses.
     */
    private char xFormat;

    private char yFormat;

    private char zFormat;

    private char nFormat;

    private char pospXFormat;

    private char pospYFormat;

    private char pospZFormat;

    private char coneAFormat;

    private char coneBFormat;

    private char coneAngleFormat;

    private char flagNoteFormat;

    private char timeFormat;

    private char metaFormat;

    private char colorFormat;

    private char symbolFormat;

    /**
     * -1 when the ListFile has no such record; otherwise the byte offset of the value inside one
     * record.
     */
    private int bEllipseMajor;

    private int bEllipseMinor;

    private int bEllipseTilt;

    private int bEllipsoidMajor;

    private int bEllipsoidMinor;

    private int bEllipsoidMedian;

    private int bEllipsoidRotationX;

    private int bEllipsoidRotationY;

    private int bEllipsoidRotationZ;

    private int bPosX;

    private int bPosY;

    private int bPosZ;

    private int bPospX;

    private int bPospY;

    private int bPospZ;

    private int bConeA;

    private int bConeB;

    private int bConeAngle;

    private int bFlagNote;

    private int bTimeLF;

    private int bMetaPos;

    private int bColorPos;

    private int bSymbolPos;

    /**
     * Type letters for the eight flag records, all ' ' until setupListFile finds them.
     */
    private char[] flagFormats = buildFormatsArray();

    /**
     * Offsets of the eight ListFile flag records, -1 when absent. The draw code tests index 0 for
     * names, symbols and cones, and index 2 for color.
     */
    private int[] bFlags = buildFlagBytePosArray();

    /**
     * Record names copied into each point's metadata table; null when no METADATAFIELDS entry was
     * given.
     */
    private String[] metadataFieldNames;

    /**
     * Per-name formats for DataFile input, parallel to metadataFieldNames; bMetas below holds the
     * matching offsets.
     */
    private String[] fMetas;

    private int[] bMetas;

    /**
     * Per-name type letters for ListFile input, parallel to metadataFieldNames; bMetasPos below
     * holds the matching offsets.
     */
    private char[] metaFormats;

    private int[] bMetasPos;

    /**
     * Map from key to predicate. A point shows only if every key passes, and null turns filtering
     * off.
     */
    private Map<String, PredicateType> visibilityFilter;

    /**
     * Named highlight filters. assignHighlightColor uses the first match in the map's iteration
     * order, which a HashMap does not define.
     */
    private Map<String, HighlightSetting> highlightSettingMap = new HashMap<String, HighlightSetting>();

    /**
     * Handshake flag between threads. getPointsMatchingFilter sets it, and draw clears it after
     * publishing filteredPoints; volatile lets the polling thread see draw's write.
     */
    volatile boolean needFilteredPoints = false;

    /**
     * Points that passed the filters in the last draw that was asked to collect them.
     */
    ArrayList<Point3D> filteredPoints;

    /**
     * Poll interval for getPointsMatchingFilter, passed to Time.sleep; 100 polls make one second.
     */
    static final double SLEEP_INTERVAL = .01;

    /** Polls of SLEEP_INTERVAL that getPointsMatchingFilter waits for a draw: one second. */
    static final int MAX_FILTER_WAITS = 100;

    /**
     * These flags choose which attributes each point copies into its filter data table.
     * setFilterDataEntries sets them from FILTERDATAFIELDS.
     */
    private boolean addNameFD;

    private boolean addPosFD;

    private boolean addPospFD;

    private boolean addElpsFD;

    private boolean addConeFD;

    private boolean addTimeFD;

    private boolean addNoteFD;

    private boolean addMetaFD;

    /**
     * Largest per-point extents seen so far, starting at 1.0; findGraphRange builds a range
     * centered on the origin from them.
     */
    private double xRange = 1.0;

    private double yRange = 1.0;

    private double zRange = 1.0;

    /**
     * Points counted inside the view during the last non-cluster draw; clearNeedRefresh resets it
     * to 0.
     */
    private int numVisiblePoints = 0;

    int minimumClusterSize = 5;

    /**
     * Base time and spacing for records without a TIME component: record i of a block gets tlTime
     * + tDelta*i.
     */
    private double tDelta = 1.0, tlTime = 0.0;

    private boolean activeTimeWindow = false; // true when either oldest or newest time bound has been set

    /**
     * Mode values for setTimeWindow. The relative modes share bit 2, so WINDOW_RELATIVE_POINT (2)
     * and WINDOW_RELATIVE_CLOCK (3) both take the relative branch, while WINDOW_FIXED (1) takes
     * the fixed one.
     */
    public static final int INACTIVE = -1;

    public static final int WINDOW_OFF = 0;

    public static final int WINDOW_FIXED = 1;

    public static final int WINDOW_RELATIVE = 2;

    public static final int WINDOW_RELATIVE_POINT = 2;

    public static final int WINDOW_RELATIVE_CLOCK = 3;

    /**
     * Largest point time ever added; getLatestPointTime falls back to it when there is no
     * time-order list.
     */
    private double newestTimeReceived = 0.0;

    /**
     * Absolute window bounds, where -1 means unbounded on that side. In relative mode draw
     * recomputes them from the relative offsets before each pass.
     */
    private double oldestTimeVisible = -1;

    private double newestTimeVisible = -1;

    /**
     * Offsets back from the reference time of a relative window; -1 means unbounded.
     */
    private double relativeOldestTimeVisible = -1;

    private double relativeNewestTimeVisible = -1;

    private boolean relativeTimeWindow = false;

    /**
     * Chooses the reference time of a relative window: the latest point time for
     * WINDOW_RELATIVE_POINT, the current clock otherwise.
     */
    private int relativeMode = WINDOW_RELATIVE_POINT;

    /**
     * When set, addPoint keeps timeSortOfPtIndicies ordered by point time. In a full ring it then
     * replaces the oldest point by time instead of the oldest slot.
     */
    private boolean needsTimeOrder = false;

    private LinkedList<Integer> timeSortOfPtIndicies = null; // indexes into the points array in time order

    /**
     * Static, so one call affects every LayerT5: while it is true, setSize also switches on ring
     * mode.
     */
    private static boolean filePointsSizeSettable = true;

    private static final Time ZERO_TIME = new Time(0.0);

    /**
     * Enables HIGHLIGHT_TOTAL and HIGHLIGHT_VISIBLE_TOTAL messages whenever a highlight count
     * changes between draws.
     */
    private boolean sendHighlightTotalMessages = false;

    private boolean colorFade = false;

    /**
     * Number of points behind the newest that dims each color channel by one step in
     * getFadedColor.
     */
    private int colorFadeFactor = 5;

    /**
     * Lower limit for each channel while fading; setFadeColor changes all three.
     */
    private int fadeColorR = 50;

    private int fadeColorG = 50;

    private int fadeColorB = 50;

    /**
     * Static margins shared by all layers, stored as fractions of the coordinate. They apply only
     * to non-geodetic data on a standard x/y view.
     */
    private static double xyPointXMargin = 0.;

    private static double xyPointYMargin = 0.;

    /**
     * True while a popup should be shown. It stays true when the selected point or the layer is
     * hidden, so the popup can be reopened when it is shown again.
     */
    private boolean activePopup;

    private ArrayList<PopUpHTML> multiSelPopups = new ArrayList<PopUpHTML>();

    /**
     * Filled by setPopupLabels; a null or empty string gives an empty table.
     */
    Table popupLabels = new Table();

    /**
     * Components never treated as metadata when METADATAFIELDS is "ALL". The static set is shared
     * by all layers and is changed by addMetadataExcludedField and removeMetadataExcludedField.
     */
    static String[] META_EXCLUDED_COMPOENENTS = { "CONE", "CONN", "ELPS", "FLAG", "HDG", "NAME", "NOTE", "POS", "POSP", "TIME" };

    static Set<String> metaExcludedComponents = new HashSet<String>(Arrays.asList(META_EXCLUDED_COMPOENENTS));

    /**
     * Delta treated as the default; a file delta other than this makes popMsgTime true.
     */
    static int DEFAULT_DELTA = 1;

    /**
     * When false, TIME (or Time in popup tables) is removed from the tables sent in messages and
     * shown in popups.
     */
    boolean popMsgTime = false;

    /**
     * When true, setColor keeps the last colormap entry equal to the line color, and setColorMap
     * sets the line color to the last entry.
     */
    private static boolean autoAdjustLineColor = false;

    /**
     * Set when the selected point drops out of the time window or filter during draw. DESELECT is
     * then sent once, and SELECT once again when the point returns.
     */
    private boolean selectedSinglePtHidden = false;

    /**
     * Set by alwaysSelectIndex(index, true), which selectByName uses; setSelected clears it.
     */
    private boolean activeSelByName = false;

    // thins connected points by zoom level; 1 disables thinning
    private int lineThinByZoom = 1;

    // some extra debug to see the amount of data and time it takes to do things
    private static boolean performanceDebug = false;

    /**
     * Starts every ListFile offset at -1 and every format at ' ', so nothing is read until setFile
     * finds records. It clears the enable bit with value 4 and sets line type 33, whose bit 32 is
     * the one setDrawingConfig tests to draw symbols.
     */
    public LayerT5() {

        // Initialize byte position offsets
        bEllipseMajor = bEllipseMinor = bEllipseTilt = bEllipsoidMajor = bEllipsoidMinor = -1;
        bEllipsoidMedian = bEllipsoidRotationX = bEllipsoidRotationY = bEllipsoidRotationZ = -1;
        bPosX = bPosY = bPosZ = bPospX = bPospY = bPospZ = -1;
        bConeA = bConeB = bConeAngle = bFlagNote = bTimeLF = bMetaPos = bColorPos = bSymbolPos = -1;

        // No ListFile record formats found yet
        ellipseMajorFormat = ellipseMinorFormat = ellipseTiltFormat = ' ';
        ellipsoidMajorFormat = ellipsoidMinorFormat = ellipsoidMedianFormat = ' ';
        ellipsoidRotationXFormat = ellipsoidRotationYFormat = ellipsoidRotationZFormat = ' ';
        xFormat = yFormat = zFormat = nFormat = ' ';
        pospXFormat = pospYFormat = pospZFormat = ' ';
        coneAFormat = coneBFormat = coneAngleFormat = ' ';
        flagNoteFormat = timeFormat = metaFormat = colorFormat = symbolFormat = ' ';

        // init layer state.
        name = "T5";
        enable &= ~4;
        line.setRadius(3);
        line.setSymbol("CROSS");
        line.getSymbol().setSize(4);

        line.setType(33); // line with symbols
        needRefresh = true;
        pix = new Pix(2, 0); // two pix (pos and posp) with no flags
        zaxis = true;
    }

    /**
     * Constructor initializes LayerT5 with the specified number of points<br>
     *
     * @param int - the initial number of points
     */
    public LayerT5(int size) {
        this();
        // Passes false so the initial size alone does not switch on ring mode, unlike setSize
        // while filePointsSizeSettable is true.
        setSizeWithForceOpt(size, false);
    }

    /**
     * Sets the fields that describe how to display each of the points<br>
     * If a field is 0 (false), then the field will not be displayed. Else it will be displayed.<br>
     *
     * @param int - the new field value to be used
     */
    public void setField(int value) {
        // field holds SYMBOLS, LABELS, ELLIPSES, CONES and CONNECT bits, so 3 draws symbols and
        // labels. The default of -1 has every bit set and shows every field.
        field = value;
        refresh();
    }

    /**
     * Gets all the points in the LayerT5 as an 'ArrayList' of 'Point3D'
     *
     * @return ArrayList - the list of points
     */
    public List<Point3D> getPointsAsList() {
        // With nothing ever stored, a fresh empty list is returned.
        if (points == null) {
            return new ArrayList<Point3D>();
        } else if (numSpotsUsedInPointsArray == points.length && pointsNulled.isEmpty()) {
            // Arrays.asList is a fixed-size view backed by points, so later writes to the array
            // show through it and add or remove calls throw.
            return Arrays.asList(points); // don't do extra work if never wrapped
        } else {
            List<Point3D> pointsAsList = new ArrayList<Point3D>();
            // Null slots from deletes are skipped, so list positions no longer match slot indexes
            // once a point has been deleted.
            for (int i = 0; i < numSpotsUsedInPointsArray; i++) {
                if (points[i] != null) {

                    pointsAsList.add(points[i]);
                }
            }
            return pointsAsList;
        }
    }

    /**
     * Get all Points from the Layer as an array of doubles. Allows for 2 or 3 dimensional points
     *
     * @param dim the amount of dimensions, 2 for xy and 3 for xyz
     * @return an array of the coordinates as doubles
     */
    @InternalUseOnly
    public double[] getArrayPoints(int dim) {
        if (points == null) {
            return new double[0];
        } else {
            // Sized for every used slot, then trimmed. For example, 4 slots with one nulled and
            // dim 2 allocate 8 doubles and return the first 6.
            int maxcoords = numSpotsUsedInPointsArray * dim;
            int actcoords = maxcoords;
            double[] coordstemp = new double[maxcoords];
            // c advances only for non-null points, so the coordinates stay packed with no gaps.
            for (int i = 0, c = 0; i < numSpotsUsedInPointsArray; i++) {
                if (points[i] != null) {
                    coordstemp[c] = points[i].posLon;
                    coordstemp[c + 1] = points[i].posLat;
                    // Any dim other than 3 writes only lon and lat but still steps c by dim, which
                    // leaves the extra entries at 0.
                    if (dim == 3) {
                        coordstemp[c + 2] = points[i].posAlt;
                    }
                    c += dim;
                } else {
                    // point was nulled out, reduce actcual size
                    actcoords -= dim;
                }
            }
            if (maxcoords == actcoords) {
                return coordstemp;
            } else {
                return Arrays.copyOf(coordstemp, actcoords);
            }
        }
    }

    /**
     * Get the points that are in the points array, filtered by the filters held in this layer. Typically this is a small
     * subset of all points.
     *
     * @TODO remove busy loop, add mutex like in Arc class for add/remove
     */
    public List<Point3D> getPointsMatchingFilter() {
        // With no filter and no time window every point matches, so there is no need to wait for a
        // draw.
        if (visibilityFilter == null && !activeTimeWindow) {
            return getPointsAsList();
        }
        // Only the first caller sets the flag and calls refresh; draw clears the flag once
        // filteredPoints has been published.
        if (!needFilteredPoints) {
            needFilteredPoints = true;
            refresh();
        }
        int whileCount = 0;
        // This wait ends after a draw completes its point pass. A layer drawn as clusters or not
        // drawn at all makes no such pass, so after MAX_FILTER_WAITS polls the points are filtered
        // here, by the same time window and visibility filter.
        while (needFilteredPoints && whileCount < MAX_FILTER_WAITS) {
            Time.sleep(SLEEP_INTERVAL);
            whileCount++;
        }
        if (needFilteredPoints) {
            // In relative mode this fallback uses the window bounds that the last draw computed.
            ArrayList<Point3D> matching = new ArrayList<>();
            for (Point3D point : getPointsAsList()) {
                if ((!activeTimeWindow || isInTimeWindow(point)) && (visibilityFilter == null || passVisibilityFilter(point, visibilityFilter))) {
                    matching.add(point);
                }
            }
            return matching;
        }
        // Returns the list object draw published, not a copy.
        return filteredPoints;
    }

    /**
     * Allows field value to be set via string. See setField(Int)<br>
     *
     * @param String - A string field value ("Symbols","Labels","Elps","Cones","Connect")
     */
    public void setField(String value) {
        // Parser.mask turns names from fieldList into bits, with the current field passed in as
        // the starting mask.
        setField(Parser.mask(fieldList, value, field));
    }

    /**
     * Allows field value to be got via string. See setField(String) and getField()
     */
    public String getField() {
        return Parser.mask2s(fieldList, field);
    }

    /**
     * Specify the filename and perform standard initialization sequence for the LayerT5 object.
     */
    @Override
    public synchronized boolean setFile(PlotFile pf, Table tab, Args MA) {
        // setFile(pf) runs first so that typeClass and size reflect this file before the checks
        // below.
        setFile(pf);
        // Check various file types supportable by LayerT5
        // super.setFile(pf) will ensure that 'size' member is set up.
        if (typeClass == 5 || pf instanceof ListFile) {
            // METADATAFIELDS is a pipe-separated list of names. A missing table or an empty value
            // leaves metadataFieldNames null, so no metadata table is built for points.
            String pipeSeparatedMetaNames = (tab == null) ? null : tab.getS("METADATAFIELDS");
            metadataFieldNames = (pipeSeparatedMetaNames == null || pipeSeparatedMetaNames.isEmpty()) ? null : tab.getS("METADATAFIELDS").split("\\|");

            String filterDataFields = (tab == null) ? null : tab.getS("FILTERDATAFIELDS");

            // Must run before any point is built, because addPoint copies these flags into each
            // point's filter data.
            setFilterDataEntries(filterDataFields);

            if (pf instanceof DataFile) {
                // Data File case:

                df = (DataFile)pf;

                // fill tDelta and tlTime for use in direct stream point creation.
                DataFile df = (DataFile)pf; // redundant!
                // Record i of each block gets time tlTime + tDelta*i unless it carries its own
                // TIME component.
                tDelta = df.getDelta();
                tlTime = df.getTimeAt();

                // Component search for those used by LayerT5
                int iPos = df.findRec("POS");
                int iPosp = df.findRec("POSP");
                int iCone = df.findRec("CONE");
                int iName = df.findRec("NAME");
                int iNote = df.findRec("NOTE");
                int iFlag = df.findRec("FLAG");
                int iElps = df.findRec("ELPS");
                int iConn = df.findRec("CONN");
                int iHdg = df.findRec("HDG");
                int iTime = df.findRec("TIME");
                int iMeta = df.findRec("METADATA");
                int iColor = df.findRec("COLOR");
                int iSymbol = df.findRec("SYMBOL");

                // also accept the ELPSOID component name
                int iEllipsoid = df.findRec("ELLIPSOID");
                if (iEllipsoid == -1) {
                    iEllipsoid = df.findRec("ELPSOID");
                }

                bPos = ((iPos >= 0) ? df.getCompOffset(iPos) : -1);
                bPosp = ((iPosp >= 0) ? df.getCompOffset(iPosp) : -1);
                bCone = ((iCone >= 0) ? df.getCompOffset(iCone) : -1);
                bName = ((iName >= 0) ? df.getCompOffset(iName) : -1);
                bNote = ((iNote >= 0) ? df.getCompOffset(iNote) : -1);
                bFlag = ((iFlag >= 0) ? df.getCompOffset(iFlag) : -1);
                bElps = ((iElps >= 0) ? df.getCompOffset(iElps) : -1);
                bConn = ((iConn >= 0) ? df.getCompOffset(iConn) : -1);
                bHdg = ((iHdg >= 0) ? df.getCompOffset(iHdg) : -1);
                bTime = ((iTime >= 0) ? df.getCompOffset(iTime) : -1);
                bMeta = ((iMeta >= 0) ? df.getCompOffset(iMeta) : -1);
                bColor = ((iColor >= 0) ? df.getCompOffset(iColor) : -1);
                bSymbol = ((iSymbol >= 0) ? df.getCompOffset(iSymbol) : -1);
                bEllipsoid = ((iEllipsoid >= 0) ? df.getCompOffset(iEllipsoid) : -1);

                // format strings for those used by LayerT5 if needed.
                fCone = df.getCompFormat(iCone);
                fName = df.getCompFormat(iName);
                fNote = df.getCompFormat(iNote);
                fMeta = df.getCompFormat(iMeta);
                fColor = df.getCompFormat(iColor);
                fSymbol = df.getCompFormat(iSymbol);

                // Relies on metadataFieldNames, which is set above.
                setDFMultiFieldMetadata(df);

                // time is reported in messages if there is a time component or a non-default delta or start time
                popMsgTime = (iTime > 0) || (tDelta != DEFAULT_DELTA) || (tlTime != 0.0);

                if (df.isPipe()) {
                    // Pipes start in ring mode: firstPoint 0 lets addPoint overwrite the oldest
                    // point once the array is full.
                    firstPoint = 0;
                }
            } else if (pf instanceof ListFile) {
                // ListFile case:
                setupListFile((ListFile)pf, tab);
            }

            // The size comes from the file; false keeps setSize's ring-mode switch out of this
            // path.
            setSizeWithForceOpt((int)pf.getSize(), false);
            setData(pf.getDataBuffer(size));

            if (df != null) {
                transform = new Transform(df);
                // Points are converted to lon/lat/alt unless the file declares reference frame
                // NONE.
                toLLA = !(df.getReferenceFrame().equals("NONE"));
            }

            timeAxis = ((pf.getXUnits() == 1) ? true : false);
            // The /QUICKDRAW switch keeps the current quickDraw value when the switch is absent;
            // with no arguments at all, quickDraw becomes false.
            quickDraw = (MA != null ? MA.getState("/QUICKDRAW", quickDraw) : false);
            return true;
        } else {
            return false;
        }
    }

    private void setFilterDataEntries(String fields) {
        // With no entry, only metadata is copied into the filter data.
        if (fields == null || fields.isEmpty()) {
            fields = "META";
        }
        fields = fields.toUpperCase().trim();

        // ALL turns on every attribute.
        boolean addAll = "ALL".equals(fields);
        if (addAll) {
            addConeFD = true;
            addElpsFD = true;
            addPospFD = true;
            addPosFD = true;
            addNameFD = true;
            addMetaFD = true;
            addNoteFD = true;
            addTimeFD = true;
        } else {

            // Names are pipe-separated and already upper-cased, so "name|time" enables NAME and
            // TIME; unknown names are ignored.
            String[] fieldNames = ((fields == null || fields.isEmpty()) ? null : fields.split("\\|"));
            List<String> fieldList = Arrays.asList(fieldNames);

            addNameFD = fieldList.contains("NAME");
            addPosFD = fieldList.contains("POS");
            addPospFD = fieldList.contains("POSP");
            addElpsFD = fieldList.contains("ELPS");
            addConeFD = fieldList.contains("CONE");
            addTimeFD = fieldList.contains("TIME");
            addNoteFD = fieldList.contains("NOTE");
            addMetaFD = fieldList.contains("META");
        }
    }

    private void setDFMultiFieldMetadata(DataFile df) {
        // With no metadata names, bMetas stays null and getPoint5000 falls back to the single
        // METADATA string.
        if (metadataFieldNames == null) {
            return;
        }

        // ALL, checked only as the first name, expands to every record definition key that is not
        // in metaExcludedComponents.
        if ("ALL".equals(metadataFieldNames[0])) {
            Table recDefs = df.getRecordDefs();
            String[] recDefKeys = recDefs.getKeys();
            metadataFieldNames = Arrays.stream(recDefKeys).filter(value -> !metaExcludedComponents.contains(value)).toArray(size -> new String[size]);

        }

        bMetas = new int[metadataFieldNames.length];
        fMetas = new String[metadataFieldNames.length];
        int i = 0;
        // A name missing from the file gets offset -1 and is left out of each point's metadata
        // table.
        for (String field : metadataFieldNames) {
            int index = df.findRec(field);
            bMetas[i] = ((index >= 0) ? df.getCompOffset(index) : -1);
            fMetas[i] = df.getCompFormat(index);
            i++;
        }
    }

    private void setupListFile(ListFile lf, Table tab) {
        int i;

        // After this, process unpacks records with getPointListFile, and setSizeWithForceOpt keeps
        // points null until the first addPoint.
        isListFile = true;
        if (tab == null) // Create a table for default use
        {
            tab = new Table();
        }

        // The table can rename each record; the second argument is the default name, so LABEL
        // defaults to NAME and TIMELF to TIME.
        String xRecName = tab.getS("X", "X");
        String yRecName = tab.getS("Y", "Y");
        String zRecName = tab.getS("Z", "Z");
        String nRecName = tab.getS("LABEL", "NAME");
        String ellipseMajorName = tab.getS("EMAJ", "EMAJ");
        String ellipseMinorName = tab.getS("EMIN", "EMIN");
        String ellipseTiltName = tab.getS("ETILT", "ETILT");
        String ellipsoidMajorName = tab.getS("ELLIPSOIDMAJ", "ELLIPSOIDMAJ");
        String ellipsoidMinorName = tab.getS("ELLIPSOIDMIN", "ELLIPSOIDMIN");
        String ellipsoidMedianName = tab.getS("ELLIPSOIDMED", "ELLIPSOIDMED");
        String ellipsoidRotationXName = tab.getS("ELLIPSOIDROTX", "ELLIPSOIDROTX");
        String ellipsoidRotationYName = tab.getS("ELLIPSOIDROTY", "ELLIPSOIDROTY");
        String ellipsoidRotationZName = tab.getS("ELLIPSOIDROTZ", "ELLIPSOIDROTZ");
        // Flag record names default to F1 through F8 and can be renamed in the table under the
        // same keys.
        String[] flagRecNames = new String[8];
        for (i = 0; i < flagRecNames.length; i++) {
            String 	key = "F" + (i + 1);
            flagRecNames[i] = tab.getS(key, key);
        }
        String coneAName = tab.getS("CONEA", "CONEA");
        String coneBName = tab.getS("CONEB", "CONEB");
        String coneAngleName = tab.getS("CONEANGLE", "CONEANGLE");
        String pospXName = tab.getS("POSPX", "POSPX");
        String pospYName = tab.getS("POSPY", "POSPY");
        String pospZName = tab.getS("POSPZ", "POSPZ");
        String flagNoteName = tab.getS("NOTE", "NOTE");
        String timeName = tab.getS("TIMELF", "TIME");
        String metaName = tab.getS("METADATA", "METADATA");
        String colorName = tab.getS("COLOR", "COLOR");
        String symbolName = tab.getS("SYMBOL", "SYMBOL");

        // Running byte offsets; the matching fields are only set when their record is found
        int bEllipseMajor = 0, bEllipseMinor = 0, bEllipseTilt = 0, bEllipsoidMajor = 0, bEllipsoidMinor = 0;
        int bEllipsoidMedian = 0, bEllipsoidRotationX = 0, bEllipsoidRotationY = 0, bEllipsoidRotationZ = 0;
        int bPosX = 0, bPosY = 0, bPosZ = 0, bPospX = 0, bPospY = 0, bPospZ = 0;
        int bConeA = 0, bConeB = 0, bConeAngle = 0, bFlagNote = 0, bTimeLF = 0, bMetaPos = 0, bColorPos = 0, bSymbolPos = 0;
        int bName = 0;
        int[] bFlags = new int[8];

        // The following code collects offset information for the locations of the various
        // components as read in from the data file. These ListFile fields may vary in the order
        // and presence/absence of the various components, and the component names may be
        // configured through the table. All of the byte offsets and formats are kept in LayerT5
        // variables so that each point can be filled in with the attributes to display.
        // Unknown components are skipped over.

        List<String> metaNamesList;

        // Metadata entries start as not found (' '), with running offsets of 0.
        if (this.metadataFieldNames == null) {
            metaNamesList = null;
        } else {
            metaNamesList = Arrays.asList(this.metadataFieldNames);
            metaFormats = new char[metadataFieldNames.length];
            bMetasPos = new int[metadataFieldNames.length];
            Arrays.fill(metaFormats, ' ');
        }

        // Record definitions are visited in file order, and the running offsets add up the records
        // before each match.
        for (i = 0; i < lf.getRecordDefCount(); i++) {
            Table recDef = lf.getRecordDef(i);
            // The format defaults to XA; its second character is the type letter kept for each
            // matched record.
            String fmt = recDef.getS("FORMAT", "XA");
            String recName = recDef.getS("NAME");
            if (xRecName.equals(recName)) {
                xFormat = fmt.charAt(1);
                // An OFFSET entry wins when present; otherwise the running sum of earlier record
                // sizes is used. For example, records NAME then X with no OFFSET entries give X
                // the byte size of NAME.
                this.bPosX = recDef.getL("OFFSET", bPosX);
            } else if (yRecName.equals(recName)) {
                yFormat = fmt.charAt(1);
                this.bPosY = recDef.getL("OFFSET", bPosY);
            } else if (zRecName.equals(recName)) {
                zFormat = fmt.charAt(1);
                this.bPosZ = recDef.getL("OFFSET", bPosZ);
            } else if (nRecName.equals(recName)) {
                nFormat = fmt.charAt(1);
                this.bName = recDef.getL("OFFSET", bName);
            } else if (ellipseMajorName.equals(recName)) {
                ellipseMajorFormat = fmt.charAt(1);
                this.bEllipseMajor = recDef.getL("OFFSET", bEllipseMajor);

            } else if (ellipseMinorName.equals(recName)) {
                ellipseMinorFormat = fmt.charAt(1);
                this.bEllipseMinor = recDef.getL("OFFSET", bEllipseMinor);
            } else if (ellipseTiltName.equals(recName)) {
                ellipseTiltFormat = fmt.charAt(1);
                this.bEllipseTilt = recDef.getL("OFFSET", bEllipseTilt);
            } else if (ellipsoidMajorName.equals(recName)) {
                ellipsoidMajorFormat = fmt.charAt(1);
                this.bEllipsoidMajor = recDef.getL("OFFSET", bEllipsoidMajor);
            } else if (ellipsoidMinorName.equals(recName)) {
                ellipsoidMinorFormat = fmt.charAt(1);
                this.bEllipsoidMinor = recDef.getL("OFFSET", bEllipsoidMinor);
            } else if (ellipsoidMedianName.equals(recName)) {
                ellipsoidMedianFormat = fmt.charAt(1);
                this.bEllipsoidMedian = recDef.getL("OFFSET", bEllipsoidMedian);
            } else if (ellipsoidRotationXName.equals(recName)) {
                ellipsoidRotationXFormat = fmt.charAt(1);
                this.bEllipsoidRotationX = recDef.getL("OFFSET", bEllipsoidRotationX);
            } else if (ellipsoidRotationYName.equals(recName)) {
                ellipsoidRotationYFormat = fmt.charAt(1);
                this.bEllipsoidRotationY = recDef.getL("OFFSET", bEllipsoidRotationY);
            } else if (ellipsoidRotationZName.equals(recName)) {
                ellipsoidRotationZFormat = fmt.charAt(1);
                this.bEllipsoidRotationZ = recDef.getL("OFFSET", bEllipsoidRotationZ);
            } else if (coneAName.equals(recName)) {
                coneAFormat = fmt.charAt(1);
                this.bConeA = recDef.getL("OFFSET", bConeA);
            } else if (coneBName.equals(recName)) {
                coneBFormat = fmt.charAt(1);
                this.bConeB = recDef.getL("OFFSET", bConeB);
            } else if (coneAngleName.equals(recName)) {
                coneAngleFormat = fmt.charAt(1);
                this.bConeAngle = recDef.getL("OFFSET", bConeAngle);
            } else if (pospXName.equals(recName)) {
                pospXFormat = fmt.charAt(1);
                this.bPospX = recDef.getL("OFFSET", bPospX);
            } else if (pospYName.equals(recName)) {
                pospYFormat = fmt.charAt(1);
                this.bPospY = recDef.getL("OFFSET", bPospY);
            } else if (pospZName.equals(recName)) {
                pospZFormat = fmt.charAt(1);
                this.bPospZ = recDef.getL("OFFSET", bPospZ);
            } else if (timeName.equals(recName)) {
                timeFormat = fmt.charAt(1);
                this.bTimeLF = recDef.getL("OFFSET", bTimeLF);
                popMsgTime = true;
            } else if (metaName.equals(recName)) {
                metaFormat = fmt.charAt(1);
                this.bMetaPos = recDef.getL("OFFSET", bMetaPos);
            } else if (colorName.equals(recName)) {
                colorFormat = fmt.charAt(1);
                this.bColorPos = recDef.getL("OFFSET", bColorPos);
            } else if (flagNoteName.equals(recName)) {
                flagNoteFormat = fmt.charAt(1);
                this.bFlagNote = recDef.getL("OFFSET", bFlagNote);
            } else if (symbolName.equals(recName)) {
                symbolFormat = fmt.charAt(1);
                this.bSymbolPos = recDef.getL("OFFSET", bSymbolPos);
            } else {
                // A record matching none of the names above may still be a flag record; any other
                // record only adds to the running offsets.
                for (int j = 0; j < flagRecNames.length; j++) {
                    if (flagRecNames[j].equals(recName)) {
                        flagFormats[j] = fmt.charAt(1);
                        this.bFlags[j] = recDef.getL("OFFSET", bFlags[j]);
                    }
                }
            }

            // A record can be both a named component and a metadata field, so this check is
            // separate from the chain above.
            if (metaNamesList != null && metaNamesList.contains(recDef.getS("NAME"))) {
                int index = metaNamesList.indexOf(recName);
                metaFormats[index] = fmt.charAt(1);
                bMetasPos[index] = recDef.getL("OFFSET", bMetasPos[index]);
            }

            // Runs after the match. A matched component's format is no longer ' ', so its running
            // offset stops growing, while every unmatched component adds this record's byte size.
            if (xFormat == ' ') {
                bPosX += Data.getBPA(fmt);
            }
            if (yFormat == ' ') {
                bPosY += Data.getBPA(fmt);
            }
            if (zFormat == ' ') {
                bPosZ += Data.getBPA(fmt);
            }
            if (nFormat == ' ') {
                bName += Data.getBPA(fmt);
            }
            if (ellipseMajorFormat == ' ') {
                bEllipseMajor += Data.getBPA(fmt);
            }
            if (ellipseMinorFormat == ' ') {
                bEllipseMinor += Data.getBPA(fmt);
            }
            if (ellipseTiltFormat == ' ') {
                bEllipseTilt += Data.getBPA(fmt);
            }
            if (ellipsoidMajorFormat == ' ') {
                bEllipsoidMajor += Data.getBPA(fmt);
            }
            if (ellipsoidMinorFormat == ' ') {
                bEllipsoidMinor += Data.getBPA(fmt);
            }
            if (ellipsoidMedianFormat == ' ') {
                bEllipsoidMedian += Data.getBPA(fmt);
            }
            if (ellipsoidRotationXFormat == ' ') {
                bEllipsoidRotationX += Data.getBPA(fmt);
            }
            if (ellipsoidRotationYFormat == ' ') {
                bEllipsoidRotationY += Data.getBPA(fmt);
            }
            if (ellipsoidRotationZFormat == ' ') {
                bEllipsoidRotationZ += Data.getBPA(fmt);
            }
            if (pospXFormat == ' ') {
                bPospX += Data.getBPA(fmt);
            }
            if (pospYFormat == ' ') {
                bPospY += Data.getBPA(fmt);
            }
            if (pospZFormat == ' ') {
                bPospZ += Data.getBPA(fmt);
            }
            if (coneAFormat == ' ') {
                bConeA += Data.getBPA(fmt);
            }
            if (coneBFormat == ' ') {
                bConeB += Data.getBPA(fmt);
            }
            if (coneAngleFormat == ' ') {
                bConeAngle += Data.getBPA(fmt);
            }
            if (flagNoteFormat == ' ') {
                bFlagNote += Data.getBPA(fmt);
            }
            for (int j = 0; j < flagFormats.length; j++) {
                if (flagFormats[j] == ' ') {
                    bFlags[j] += Data.getBPA(fmt);
                }
            }
            if (timeFormat == ' ') {
                bTimeLF += Data.getBPA(fmt);
            }
            if (colorFormat == ' ') {
                bColorPos += Data.getBPA(fmt);
            }
            if (symbolFormat == ' ') {
                bSymbolPos += Data.getBPA(fmt);
            }
            if (metaFormat == ' ') {
                bMetaPos += Data.getBPA(fmt);
            }
            if (this.metadataFieldNames != null) {
                for (int mf = 0; mf < this.metadataFieldNames.length; mf++) {
                    if (metaFormats[mf] == ' ') {
                        bMetasPos[mf] += Data.getBPA(fmt);
                    }
                }
            }
        } // end of record definition for loop

        // Warn about missing X and Y components
        if (xFormat == ' ') {
            warning("LayerPoint Can not find subrecord '" + xRecName + "' in " + this);
        }
        if (yFormat == ' ') {
            warning("LayerPoint Can not find subrecord '" + yRecName + "' in " + this);
        }
        // Reset the axes to the default range
        setXAxis(0.0, 1.0);
        setYAxis(0.0, 1.0);
    }

    /*
     * setting the vector name by the component name.
     */
    public void setVName(String name) {
        // Needs df set by setFile with a DataFile. dVec is the number of scalars per atom of the
        // component's format, such as 2 for a 2D vector. An absent component sets bVec to -1, so
        // getPoint5000 ignores vectors.
        int iVec = df.findRec(name);
        bVec = ((iVec >= 0) ? df.getCompOffset(iVec) : -1);
        dVec = ((iVec >= 0) ? Data.getSPA(df.getCompFormat(iVec).charAt(0)) : 1);
    }

    public void setVScale(double scale) {
        vscale = scale;
    }

    @Override
    public synchronized void setSize(int size) {
        // With filePointsSizeSettable true (the default), a resize also switches on ring mode.
        setSizeWithForceOpt(size, LayerT5.filePointsSizeSettable);
    }

    @InternalUseOnly
    public synchronized void setSizeWithForceOpt(int size, boolean forceFixedSize) {
        super.setSize(size);
        // Ring mode is only switched on here, never off.
        if (forceFixedSize && firstPoint == -1) {
            firstPoint = 0;
        }
        // In-memory layer: the array is allocated or resized now and existing points are kept.
        // Arrays.copyOf drops trailing points when shrinking.
        if (df == null && !isListFile) {
            initialized = true;
            if (points == null) {
                points = new Point3D[size];
            } else if (points.length != size) {
                points = Arrays.copyOf(points, size);
            }
        } else if (!initialized) {
            initialized = (!isListFile && (size == 0 || df.isPipe()));
            points = null;
        }

        // Every size change reloads a 7-color map and sets the line to entry 5, replacing colors
        // set earlier.
        colors = MColor.getColorMap(7, -1);
        line.setColor(colors[5]);
    }

    @ProvisionalUseOnly("Please let the NeXtMidas team know if you need original behavior")
    public void setFilePointsSizeSettable(String isSettable) {
        // Any string starting with "true", in any case, enables the setting; everything else
        // disables it.
        filePointsSizeSettable = (isSettable.toLowerCase().startsWith("true"));
    }

    public void setFilePointsSizeSettable(boolean isSettable) {
        filePointsSizeSettable = isSettable;
    }

    public void setMaxPointsSize(int maxPointsSize) {
        this.maxPointsSize = maxPointsSize;
    }

    /**
     * Process new data
     */
    @Override
    public synchronized void process() {
        super.process();

        // must wait for activeTime to be set and then construct Point3D with time.
        if (time > 0 && !initialized) {
            initialized = true;
            matchTimePoint();
            return;
        }

        if (df == null && !isListFile) {
            // no data file to read from
            initialized = true;
            return;
        }

        long startTime = performanceDebug ? System.currentTimeMillis() : 0;
        // Each element is one record of data.bpe bytes. For example, with tlTime 100 and tDelta
        // 0.5, the fourth record (i = 3) gets time 101.5 unless it carries TIME.
        for (int i = 0; i < data.getSize(); i++) {
            int boff = i * data.bpe;
            if (isListFile) {
                this.addPoint(getPointListFile(boff));
            } else {
                this.addPoint(getPoint5000(boff, tlTime + tDelta * i));
            }
        }
        if (performanceDebug) {
            double sec = (System.currentTimeMillis() - startTime) / 1000.0;
            System.out.println("data read sec:" + sec);
        }

        if (df != null) {
            // Moves the base time forward so the times of the next block follow on from the file's
            // current time.
            tlTime = df.getTimeAt();
        }

        initialized = true;
    }

    /**
     * Converts the data from the Data buffer into a new Point3D object from the Type 5000 component method
     *
     * @param boff Point object offset in bytes
     * @param time time used when there is no TIME component
     */
    Point3D getPoint5000(int boff, double time) {
        Point3D pnt = new Point3D(this);
        if (bPos != -1) {
            // let the Transform class do the reference frame conversion as necessary...
            int off = bPos + boff;
            // POS is three doubles at 8-byte steps. setPos takes them reversed (z, y, x), the same
            // order getPointListFile uses.
            double[] pos = { data.unpackD(off), data.unpackD(off + 8), data.unpackD(off + 16) };
            if (toLLA) {
                transform.toLonLatAlt(pos, 1);
            }
            pnt.setPos(pos[2], pos[1], pos[0]);
        }
        // A vector end is the position plus vscale times the vector. With dVec 2 the two vector
        // values are added at indexes 1 and 2; with dVec 3 they are added at indexes 0 to 2.
        if (bVec != -1) {
            int off = bPos + boff;
            int voff = bVec + boff;
            // the vector end is the position plus the scaled vector
            double[] posp = { data.unpackD(off + 0), data.unpackD(off + 8), data.unpackD(off + 16) };
            for (int j = 3 - dVec; j < 3; j++, voff += 8) {
                posp[j] += vscale * data.unpackD(voff);
            }
            if (toLLA) {
                transform.toLonLatAlt(posp, 1);
            }
            pnt.setPosp(posp[2], posp[1], posp[0]);
        }
        // Read after the vector, so an explicit POSP overwrites a computed vector end.
        if (bPosp != -1) {
            int off = bPosp + boff;
            double[] posp = { data.unpackD(off), data.unpackD(off + 8), data.unpackD(off + 16) };
            if (toLLA) {
                transform.toLonLatAlt(posp, 1);
            }
            pnt.setPosp(posp[2], posp[1], posp[0]);
        }
        if (bCone != -1) {
            int off = bCone + boff;
            // A vector-format cone carries A, B and angle; any other format holds only the angle,
            // with A and B set to zero.
            if (fCone.charAt(0) == 'V') {
                pnt.setCone(data.unpackD(off), data.unpackD(off + 8), data.unpackD(off + 16));
            } else {
                pnt.setCone(0.0, 0.0, data.unpackD(off));
            }
        }
        if (bElps != -1) {
            int off = bElps + boff;
            pnt.setElps(data.unpackD(off), data.unpackD(off + 8), data.unpackD(off + 16));
        }
        if (bFlag != -1) {
            int off = bFlag + boff;
            // The eight FLAG bytes come in a fixed order: name length, name position, foreground
            // color, background color, cone, invert, symbol code and symbol size.
            pnt.setFlagNameLen(data.unpackB(off + 0));
            pnt.setFlagNamePos(data.unpackB(off + 1));
            pnt.setFlagFgColor(data.unpackB(off + 2));
            pnt.setFlagBgColor(data.unpackB(off + 3));
            pnt.setFlagCone(data.unpackB(off + 4));
            pnt.setFlagInvert(data.unpackB(off + 5));
            pnt.setFlagSymCode(data.unpackB(off + 6));
            pnt.setFlagSymSize(data.unpackB(off + 7));
        }
        if (bConn != -1) {
            int off = bConn + boff;
            pnt.setConn(data.unpackB(off));
        }
        if (bHdg != -1) {
            int off = bHdg + boff;
            pnt.setHdg(data.unpackF(off));
        }
        if (bName != -1) {
            int off = bName + boff;
            // String lengths come from the bytes per atom of the component's format.
            int len = Data.getBPA(fName);
            pnt.setName(data.unpackS(off, len));
        }
        if (bNote != -1) {
            int off = bNote + boff;
            int len = Data.getBPA(fNote);
            pnt.setNote(data.unpackS(off, len));
        }
        if (bTime != -1) {
            int off = bTime + boff;
            pnt.setTime(data.unpackD(off));
        } else {
            // With no TIME component, the point uses the time passed in by process.
            pnt.setTime(time);
        }
        if (bColor != -1) {
            int off = bColor + boff;
            int len = Data.getBPA(fColor);
            String colorValue = data.unpackS(off, len);
            // Parentheses are removed before the color text goes to setDirectColor.
            colorValue = colorValue.replace("(", "").replace(")", "");
            pnt.setDirectColor(colorValue);
        }
        // Per-field metadata takes precedence over the single METADATA string.
        if (bMetas != null) {
            Table metaTable = new Table();
            for (int i = 0; i < bMetas.length; i++) {
                if (bMetas[i] != -1) {
                    int off = (bMetas[i] + boff);
                    Object value = unpackData(fMetas[i], data, off);
                    metaTable.put(metadataFieldNames[i], value);
                }
            }
            pnt.setMetadata(metaTable);
        } else if (bMeta != -1) {
            int off = bMeta + boff;
            int len = Data.getBPA(fMeta);
            pnt.setMetadata(data.unpackS(off, len));
        }
        if (bSymbol != -1) {
            int off = bSymbol + boff;
            int len = Data.getBPA(fSymbol);
            String symbolName = data.unpackS(off, len);
            // An empty symbol name keeps the layer's own symbol.
            if (!symbolName.isEmpty()) {
                pnt.setSymbol(symbolName);
            }
        }
        if (bEllipsoid != -1) {
            int off = bEllipsoid + boff;
            // Six doubles: three semi-axes followed by three rotations, in the order setEllipsoid
            // takes them.
            double[] ellipsoid = { data.unpackD(off), data.unpackD(off + 8), data.unpackD(off + 16), data.unpackD(off + 24), data.unpackD(off + 32), data.unpackD(off + 40) };
            pnt.setEllipsoid(ellipsoid[0], ellipsoid[1], ellipsoid[2], ellipsoid[3], ellipsoid[4], ellipsoid[5]);
        }

        return pnt;
    }

    private Object unpackData(String fmt, Data data, int off) {
        // A null or empty format reads an ASCII string of XA length.
        if (fmt == null) {
            fmt = "";
        }
        int len;
        char type;
        // A one-character format is a bare type letter and gets an X prefix for the length; a
        // longer one takes its second character as the type.
        switch (fmt.length()) {
            case 0:
                len = Data.getBPA("XA");
                type = 'A';
                break;
            case 1:
                len = Data.getBPA("X" + fmt);
                type = fmt.charAt(0);
                break;
            default:
                len = Data.getBPA(fmt);
                type = fmt.charAt(1);
                break;
        }

        // A, Z and any unknown type letter read a string of the computed length.
        switch (type) {
            case 'A':
                return data.unpackS(off, len);
            case 'B':
                return data.unpackB(off);
            case 'D':
                return data.unpackD(off);
            case 'F':
                return data.unpackF(off);
            case 'I':
                return data.unpackI(off);
            case 'L':
                return data.unpackL(off);
            case 'N':
                return data.getN(off);
            case 'P':
                return data.getP(off);
            case 'X':
                return data.unpackX(off);
            case 'Z':
                return data.unpackS(off, len);
            default:
                return data.unpackS(off, len);
        }
    }

    /**
     * Converts the data from the Data buffer into a new Point3D object from the ListFile component method
     *
     * @param boff Point object offset in bytes
     * @return Point3D containing point information that was read from data
     */
    Point3D getPointListFile(int boff) {
        Point3D pnt = new Point3D(this);
        // A missing X, Y or Z leaves that coordinate at 0.
        double x = 0;
        double y = 0;
        double z = 0;
        if (bPosX != -1) {
            int off = bPosX + boff;
            x = Convert.data2d(data, off, xFormat);
        }
        if (bPosY != -1) {
            int off = bPosY + boff;
            y = Convert.data2d(data, off, yFormat);
        }
        if (bPosZ != -1) {
            int off = bPosZ + boff;
            z = Convert.data2d(data, off, zFormat);
        }
        pnt.setPos(z, y, x);
        if (bName != -1) {
            int off = bName + boff;
            // Names are read with XA length, whatever format the record has.
            pnt.setName(data.unpackS(off, Data.getBPA("XA")));
        }

        // Absent flag records give 0 bytes.
        byte[] flags = new byte[8];
        for (int i = 0; i < bFlags.length; i++) {
            if (bFlags[i] != -1) {
                int off = bFlags[i] + boff;
                flags[i] = Convert.unpackB(data.buf, off);
            } else {
                flags[i] = 0;
            }
        }
        pnt.setFlags(flags);
        Double ellipseMajor = null;
        Double ellipseMinor = null;
        // An ellipse needs both major and minor values, and tilt defaults to 0. The ellipsoid
        // (rotations 0), cone (angle 0) and POSP (Z 0) blocks below follow the same pattern.
        Double ellipseTilt = 0.0;
        if (bEllipseMajor != -1) {
            int off = bEllipseMajor + boff;
            ellipseMajor = data.unpackD(off);
        }
        if (bEllipseMinor != -1) {
            int off = bEllipseMinor + boff;
            ellipseMinor = data.unpackD(off);
        }
        if (bEllipseTilt != -1) {
            int off = bEllipseTilt + boff;
            ellipseTilt = data.unpackD(off);
        }
        if (ellipseMajor != null && ellipseMinor != null) {
            pnt.setElps(ellipseMajor, ellipseMinor, ellipseTilt);
        }

        Double ellipsoidMajor = null;
        Double ellipsoidMinor = null;
        Double ellipsoidMedian = null;
        Double ellipsoidRotationX = 0.0;
        Double ellipsoidRotationY = 0.0;
        Double ellipsoidRotationZ = 0.0;
        if (bEllipsoidMajor != -1) {
            int off = bEllipsoidMajor + boff;
            ellipsoidMajor = data.unpackD(off);
        }
        if (bEllipsoidMinor != -1) {
            int off = bEllipsoidMinor + boff;
            ellipsoidMinor = data.unpackD(off);
        }
        if (bEllipsoidMedian != -1) {
            int off = bEllipsoidMedian + boff;
            ellipsoidMedian = data.unpackD(off);
        }
        if (bEllipsoidRotationX != -1) {
            int off = bEllipsoidRotationX + boff;
            ellipsoidRotationX = data.unpackD(off);
        }
        if (bEllipsoidRotationY != -1) {
            int off = bEllipsoidRotationY + boff;
            ellipsoidRotationY = data.unpackD(off);
        }
        if (bEllipsoidRotationZ != -1) {
            int off = bEllipsoidRotationZ + boff;
            ellipsoidRotationZ = data.unpackD(off);
        }
        if (ellipsoidMajor != null && ellipsoidMinor != null && ellipsoidMedian != null) {
            pnt.setEllipsoid(ellipsoidMajor, ellipsoidMinor, ellipsoidMedian, ellipsoidRotationX, ellipsoidRotationY, ellipsoidRotationZ);
        }

        Double coneA = null;
        Double coneB = null;
        Double coneAngle = 0.0;
        if (bConeA != -1) {
            int off = bConeA + boff;
            coneA = data.unpackD(off);
        }
        if (bConeB != -1) {
            int off = bConeB + boff;
            coneB = data.unpackD(off);
        }
        if (bConeAngle != -1) {
            int off = bConeAngle + boff;
            coneAngle = data.unpackD(off);
        }
        if (coneA != null && coneB != null) {
            pnt.setCone(coneA, coneB, coneAngle);
        }
        Double pospX = null;
        Double pospY = null;
        Double pospZ = 0.;
        if (bPospX != -1) {
            int off = bPospX + boff;
            pospX = data.unpackD(off);
        }
        if (bPospY != -1) {
            int off = bPospY + boff;
            pospY = data.unpackD(off);
        }
        if (bPospZ != -1) {
            int off = bPospZ + boff;
            pospZ = data.unpackD(off);
        }
        if (pospX != null && pospY != null) {
            pnt.setPosp(pospZ, pospY, pospX);
        }
        if (bFlagNote != -1) {
            int off = bFlagNote + boff;
            pnt.setNote(data.unpackS(off, Data.getBPA("XA")));
        }
        // Without a TIME record, setTime is not called for the point.
        if (bTimeLF != -1) {
            int off = bTimeLF + boff;
            pnt.setTime(data.unpackD(off));
        }
        if (bColorPos != -1) {
            int off = bColorPos + boff;
            pnt.setDirectColor(data.unpackS(off, Data.getBPA("XA")));
        }
        if (bSymbolPos != -1) {
            int off = bSymbolPos + boff;
            String symbolName = data.unpackS(off, Data.getBPA("XA"));
            if (!symbolName.isEmpty()) {
                pnt.setSymbol(symbolName);
            }
        }
        // bMetasPos is non-null only when metadata names were set before setupListFile ran.
        if (bMetasPos != null) {
            Table metaTable = new Table();
            for (int i = 0; i < bMetasPos.length; i++) {
                if (bMetasPos[i] != -1) {
                    int off = (bMetasPos[i] + boff);
                    Object value = unpackData("" + metaFormats[i], data, off);
                    pnt.setMetadata(metaTable);
                    metaTable.put(metadataFieldNames[i], value);
                }
            }
            pnt.setMetadata(metaTable);
        } else if (bMetaPos != -1) {
            int off = bMetaPos + boff;
            pnt.setMetadata(data.unpackS(off, Data.getBPA("XA")));
        }
        return pnt;
    }

    /*
     * Creates the point at the active TIME, with its position computed from the state vector data,
     * and updates the layer range for it.
     */
    private void matchTimePoint() {
        Point3D pnt = new Point3D(this);
        boolean needFullRescale = false;

        // Compute this point position, at this TIME, using state vector data
        double[] p = StateVector.getPosVelAccAtTime(df, time, data, toLLA);

        pnt.setPos(p[2], p[1], p[0]);

        // When a time point already exists: outside view 15 the extents are reset so they follow
        // the new point; in view 15 the ranges are recomputed over all points.
        if (timePoint != null) {
            if (MP.view != 15) {
                minMaxSet = false; // reset the min max range values so that we stay attached to this time point.
            } else {
                needFullRescale = true;
            }
        }

        // Make this point the new time point for this layer.
        timePoint = pnt;

        // Recalculate the range in which we expect to draw the display.
        if (needFullRescale) {
            recalculateFullRange();
        } else {
            updateRange(pnt);
        }

        // Stored like any other point; doSetTime nulls the array first, so this point is normally
        // the only one.
        addPoint(pnt);
    }

    public void setConeAttr(Table attr) {
        // not supported
    }

    /*
     * Sets the active time. Values above 8.64E06 are treated as a time code when a data file is set.
     */
    @Override
    public void setTime(double value) {
        if (df == null) {
            super.setTime(value); // for pipe and listfile case
        } else if (value > 8.64E06) {
            if (data != null) {
                setTimeCode(value);
            } else {
                // This happens when setTime is called before the setFile of a DataFile
                warning("LayerT5.setTime(double) not intended for case where data is null - file:" + getFile());
                doSetTime(value);
            }
        } else {
            doSetTime(value);
        }

    }

    /**
     * Discards all points and the time-order list, then rebuilds the single time point if data has
     * already been processed. Before that, process builds it on its first call.
     */
    private void doSetTime(double value) {
        super.setTime(value);
        points = null;
        timeSortOfPtIndicies = null;
        if (initialized) {
            matchTimePoint();
        }
    }

    @Override
    public double getTime() {
        return super.getTime();
    }

    /*
     * Sets the time from a time code. Returns true if the time code is within the data file's time range.
     */
    public boolean setTimeCode(double value) {
        // For example, with file time code 1000, x delta 1 and 60 records, the end is 1060; value
        // 1030 sets time 30 and returns true.
        double start;
        double end;
        boolean hit = false;

        // Without a data file or data, setTime handles the value and hit stays false.
        if (df == null || data == null) {
            setTime(value);
        } else {
            start = df.getTimeCode();
            end = start + df.getXDelta() * df.getSize();
            doSetTime(value - start);
            hit = (value >= start && value <= end);
        }

        return hit;
    }

    /**
     * Returns the time code: the time plus the data file's time code, if any.
     */
    public double getTimeCode() {
        // Inverse of setTimeCode: time 30 with file time code 1000 gives 1030.
        return (df == null || data == null ? getTime() : getTime() + df.getTimeCode());
    }

    public static void setXYPointXMargin(double xyPointXMargin) {
        // Values of 1 or more are percentages: 5 becomes 0.05, while 0.05 is kept as it is.
        LayerT5.xyPointXMargin = (xyPointXMargin < 1 ? xyPointXMargin : xyPointXMargin / 100);
    }

    public static void setXYPointYMargin(double xyPointYMargin) {
        LayerT5.xyPointYMargin = (xyPointYMargin < 1 ? xyPointYMargin : xyPointYMargin / 100);
    }

    /**
     * Margin applied to the range for non-geodetic data on a standard x/y view
     */
    private double getPointXMargin() {
        // Both margin getters return 0 for geodetic data or off the standard x/y view, so the
        // margin factors in range code become 1.
        if (!isGeodeticData && MP.isStandardXYView()) {
            return xyPointXMargin;
        }
        return 0;
    }

    private double getPointYMargin() {
        if (!isGeodeticData && MP.isStandardXYView()) {
            return xyPointYMargin;
        }
        return 0;
    }

    /**
     * Sets the layer range to that of the given point, including the margins.
     *
     * @param Point3D point
     */
    private void rangeMatchPoint(Point3D point) {
        // The margins scale the coordinate itself: margin 0.05 turns minLon 100 into 95 and maxLon
        // 120 into 126.
        x1 = point.minLon * (1 - getPointXMargin());
        x2 = point.maxLon * (1 + getPointXMargin());

        y1 = point.minLat * (1 - getPointYMargin());
        y2 = point.maxLat * (1 + getPointYMargin());

        z1 = point.minAlt;
        z2 = point.maxAlt;
    }

    /**
     * Grows the minimum and maximum ranges of the layer to include the given point and asks the plot
     * to find its range again when needed.
     *
     * @param Point3D point
     */
    void updateRange(Point3D point) {
        // See if anything has changed:
        double oldXRange = xRange;
        double oldYRange = yRange;
        double oldZRange = zRange;

        // Grow the minimum and maximum coordinate ranges expected for the layer.
        if (!minMaxSet) {
            minLon = (point.minLon * (1 - getPointXMargin()));
            maxLon = (point.maxLon * (1 + getPointXMargin()));
            minLat = (point.minLat * (1 - getPointYMargin()));
            maxLat = (point.maxLat * (1 + getPointYMargin()));
            minAlt = point.minAlt;
            maxAlt = point.maxAlt;
            minMaxSet = true;
        } else {
            minLon = Math.min(minLon, point.minLon * (1 - getPointXMargin()));
            maxLon = Math.max(maxLon, point.maxLon * (1 + getPointXMargin()));
            minLat = Math.min(minLat, point.minLat * (1 - getPointYMargin()));
            maxLat = Math.max(maxLat, point.maxLat * (1 + getPointYMargin()));
            minAlt = Math.min(minAlt, point.minAlt);
            maxAlt = Math.max(maxAlt, point.maxAlt);
        }

        // Per-point ranges only grow here; recalculateFullRange is the only place that can shrink
        // them.
        xRange = Math.max(xRange, point.xRangeMax);
        yRange = Math.max(yRange, point.yRangeMax);
        zRange = Math.max(zRange, point.zRangeMax);

        if (MP != null && !ignoreRange) {
            // Did the range change outside of view 14?
            boolean needMatch = (oldXRange != xRange || oldYRange != yRange || oldZRange != zRange) & (MP.view != 14);

            if (needMatch) {
                // limit the range to the default longitude/latitude range in view 11
                if (MP.view == 11) {
                    minLon = Math.max(minLon, MPlot.LONGITUDE_DEFAULT_MIN);
                    maxLon = Math.min(maxLon, MPlot.LONGITUDE_DEFAULT_MAX);
                    minLat = Math.max(minLat, MPlot.LATITUDE_DEFAULT_MIN);
                    maxLat = Math.min(maxLat, MPlot.LATITUDE_DEFAULT_MAX);
                }

                MP.findRange();
            } else if (!MP.isFullMap()) {
                MP.findRange();
            }
        }
    }

    /*
     * When the range is ignored, the layer simply takes the plot's current range.
     */
    @Override
    public void findRange() {
        if (ignoreRange) {
            x1 = MP.rx1;
            x2 = MP.rx2;
            y1 = MP.ry1;
            y2 = MP.ry2;
            return;
        }

        // Outside view 15, with extents known and the full map shown, x1..z2 are set exactly to
        // the extents; otherwise they only grow to include them. a1 and a2 follow y.
        if (MP.view != 15) {
            if (minMaxSet && MP.isFullMap()) {
                x1 = minLon;
                x2 = maxLon;
                y1 = minLat;
                y2 = maxLat;
                z1 = minAlt;
                z2 = maxAlt;
                a1 = y1;
                a2 = y2;
            } else {
                x1 = Math.min(x1, minLon);
                x2 = Math.max(x2, maxLon);
                y1 = Math.min(y1, minLat);
                y2 = Math.max(y2, maxLat);
                z1 = Math.min(z1, minAlt);
                z2 = Math.max(z2, maxAlt);
                a1 = y1;
                a2 = y2;
            }
        } else {
            findGraphRange();
        }
    }

    private void findGraphRange() {
        // Init the x, y, z plot range centered on the origin
        if (firstPassFindGraphRange || x2 < xRange) {
            x1 = -xRange * threeDGraphMarginFactor;
            x2 = xRange * threeDGraphMarginFactor;
        }
        if (firstPassFindGraphRange || y2 < yRange) {
            y1 = -yRange * threeDGraphMarginFactor;
            y2 = yRange * threeDGraphMarginFactor;
        }
        if (firstPassFindGraphRange || z2 < zRange) {
            z1 = -zRange * threeDGraphMarginFactor;
            z2 = zRange * threeDGraphMarginFactor;
            a1 = z1;
            a2 = z2;
        }
        firstPassFindGraphRange = false;
    }

    /**
     * Set the color to highlight a selected point with
     */
    public void setSelectColor(Object value) {
        // An empty string is ignored, and NONE in any case removes the selection color; other
        // values go through MColor.getColor.
        if (value instanceof String && value.toString().length() == 0) {
            return;
        }
        if (value instanceof String && "NONE".equalsIgnoreCase((String)value)) {
            this.setSelectColor((Color)null);
        } else {
            Color color = MColor.getColor(value);
            setSelectColor(color);
        }
    }

    /**
     * Set the color to highlight a selected point with
     */
    public void setSelectColor(Color color) {
        // Refreshes only when the color actually changes; any call where either color is null
        // counts as a change.
        if (selectColor == null || color == null || !selectColor.equals(color)) {
            selectColor = color;
            refresh();
        }
    }

    /**
     * Get the color that highlights a selected point
     */
    public Color getSelectColor() {
        return selectColor;
    }

    /**
     * draw data points on current plot
     */
    @Override
    public synchronized void draw(int flag) {

        // Nothing is drawn before the data has been processed, or while MP has no graphics
        // context.
        if (!initialized || (size == 0 && pf == null)) {
            return;
        } else if (MP.gc == null) {
            // no graphics context yet
            return;
        }

        if (showClusters) { // cluster
            setClusterFontSizes();
        }
        // super.draw runs after the cluster font sizes are set and before the point passes.
        super.draw(flag);

        // Works on a copy, so color and type changes during the passes do not alter the layer's
        // own line.
        Line lin = line.copy();
        setDrawingConfig(lin);

        // Update _showAll based on data extents
        if (!_showAll) {
            // setDrawingConfig already makes _showAll true for 3D, connected or cone drawing;
            // otherwise it becomes true when all layer extents lie inside the view bounds.
            _showAll = (minLat >= MP.ry1 && maxLat <= MP.ry2 && minLon >= MP.rx1 && maxLon <= MP.rx2);
        }

        Font f = null;
        if (fontsize > 0 && _symbols) {
            f = MP.gc.getFont();
            MP.gc.setFont(font);
        }

        MP.gc.setColor(lin.getColor());

        pix.flags = (pix.flags | 0x10);

        double zoom = MP.getZoomLevelAsDecimal();
        boolean thinningLinePts = (lineThinByZoom != 1);
        // For example, lineThinByZoom 3 at zoom 0.5 gives ceil(1.5) = 2, so connected points are
        // drawn only at even walk positions. Unconnected points are always drawn.
        int thinFactor = (thinningLinePts ? (int)Math.ceil(zoom * lineThinByZoom) : 1);

        // Clusters replace the point passes only on a lat/lon view without connecting lines, with
        // zoom above 0.005 and a region zoom level below 5.
        boolean drawClusters = (showClusters && zoom > 0.005 && !_connect && MP.isLatLonView());
        if (drawClusters) {
            int zoomLevel = RegionGroup.getZoomLevel(zoom);
            if (zoomLevel < 5) {
                drawCluster(lin, zoomLevel);
            } else {
                drawClusters = false;
            }
        }

        if (!drawClusters) {
            Point3D point = null;
            Point3D last = null;
            int tempPointCount = 0;

            // Relative windows are resolved at draw time. For example, a latest time of 1000 with
            // relative oldest 60 gives oldestTimeVisible 940.
            if (relativeTimeWindow) {
                double mostRecentPtTime = (relativeMode == WINDOW_RELATIVE_POINT ? getLatestPointTime() : Time.current());

                if (relativeOldestTimeVisible != -1) {
                    oldestTimeVisible = mostRecentPtTime - relativeOldestTimeVisible;
                }

                if (relativeNewestTimeVisible != -1) {
                    newestTimeVisible = mostRecentPtTime - relativeNewestTimeVisible;
                }
            }

            // The filter, highlight map and flag are read into locals once, so one pass sees a
            // single set of settings even if a setter replaces the references meanwhile.
            Map<String, PredicateType> _visibilityFilter = visibilityFilter;
            boolean visibilityMetaAction = (_visibilityFilter != null);
            Map<String, HighlightSetting> _highlightSettingMap = highlightSettingMap;
            boolean highlightMetaAction = !_highlightSettingMap.isEmpty();
            boolean _needFilteredPoints = needFilteredPoints;
            // A new list is filled only when getPointsMatchingFilter asked for one; otherwise the
            // old list is kept.
            ArrayList<Point3D> _filteredPoints = _needFilteredPoints ? new ArrayList<>() : this.filteredPoints;
            // In a wrapped ring the walk starts at the oldest point, so connecting lines follow
            // insertion order; i wraps modulo the used count.
            int iStart = (hasWrapped() ? firstPoint : 0);
            int i = iStart;
            boolean pointDrawn = false;
            boolean redrawSelected = false;

            for (int j = 0; j < numSpotsUsedInPointsArray; j++) {
                // getVisiblePoint returns null for empty slots and for points culled from the
                // view, and it computes pixels for the rest.
                point = getVisiblePoint(i, doPosp || doVec, doCones, doEllipses);

                if (point != null) {
                    boolean inTimeWindow = (activeTimeWindow ? isInTimeWindow(point) : true);
                    boolean passVisibilityFilter = (_visibilityFilter != null ? passVisibilityFilter(point, _visibilityFilter) : true);
                    if (inTimeWindow && (!visibilityMetaAction || passVisibilityFilter)) {

                        // Counting: a cone counts when its center is in view, any other point when
                        // it hits the view range.
                        if (point.coneSet) {
                            if (isConeCenterVisible(point)) { // cone center visible test
                                tempPointCount++;
                            }
                        } else if (isPointVisible(i)) { // point visible test
                            tempPointCount++;
                        }

                        // assignHighlightColor also increments the highlight counters, so this
                        // pass builds the highlight totals for this draw.
                        point.highlightColor = (highlightMetaAction ? assignHighlightColor(_highlightSettingMap, point) : null);

                        // Highlighted points are only marked in this pass and are drawn in the
                        // second pass.
                        if (point.highlightColor == null) {
                            // update point status to nonhighlighted
                            point.visibleHighlight = false;
                            if (!thinningLinePts || !point.getConn() || (j % thinFactor == 0)) {
                                drawPoint(lin, point, last, i);
                                pointDrawn = true;
                                redrawSelected |= activeSelByName && (j == select);
                            } else {
                                pointDrawn = false;
                            }
                        } else {
                            // update point status to highlighted, drawn in the second pass
                            point.visibleHighlight = true;
                        }

                        // Every point reaching this block has passed both the time window and the
                        // filter.
                        if (_needFilteredPoints && passVisibilityFilter) {
                            _filteredPoints.add(point);
                        }

                        // The selected point is back in view: its popup reopens and SELECT is sent
                        // once, but only while the layer is shown.
                        int selectedIdx = getSelectedIndex();
                        if (selectedSinglePtHidden && i == selectedIdx) {
                            selectedSinglePtHidden = false;

                            if ((enable & 1) == 1) {
                                if (activePopup) {
                                    drawPopup(selectedIdx);
                                }

                                if (sendSelectMessages) {
                                    if (mwMsgHandler == null) {
                                        mwMsgHandler = ((plot)MP.mh).getMessageHandler();
                                    }
                                    if (mwMsgHandler != null) {
                                        mwMsgHandler
                                                .processMessage(new Message("SELECT", 0, getSelected(), mwMsgHandler, MP.mh));
                                    }
                                }
                            }
                        }

                    } else {

                        // The selected point fell out of the window or filter. Its popups close,
                        // but activePopup is set back to true and DESELECT is sent once, so both
                        // can be restored when the point returns.
                        if (i == getSelectedIndex() && !selectedSinglePtHidden) {
                            selectedSinglePtHidden = true;
                            if ((enable & 1) == 1) {
                                if (activePopup) {
                                    closeCurrentPopups();
                                    activePopup = true;
                                }
                                if (sendSelectMessages) {
                                    if (mwMsgHandler == null) {
                                        mwMsgHandler = ((plot)MP.mh).getMessageHandler();
                                    }
                                    if (mwMsgHandler != null) {
                                        mwMsgHandler
                                                .processMessage(new Message("DESELECT", 0, getSelected(), mwMsgHandler, MP.mh));
                                    }
                                }
                            }
                        }
                    }
                } else if (points[i] != null) {
                    // Culled points still get their highlight state, so the highlight totals
                    // include them, but they are not drawn.
                    points[i].highlightColor =
                            (highlightMetaAction ? assignHighlightColor(_highlightSettingMap, points[i]) : null);
                    points[i].visibleHighlight = false;
                }
                if (pointDrawn) {
                    // last feeds connection lines; a hidden point breaks the line.
                    last = (point != null && point.isHidden() ? null : point);
                }
                i = (i + 1) % numSpotsUsedInPointsArray;
            }

            if (select != -1) {
                // The selected point is drawn again with no connection, so it appears on top of
                // the rest.
                drawPoint(lin, points[select], null, select);
            }

            // The second pass walks in the same order. Any non-highlighted slot resets last, so
            // lines join only consecutive highlighted points.
            if (highlightMetaAction) { // part 2 - draw highlights over main points
                last = null;
                i = iStart;
                for (int j = 0; j < numSpotsUsedInPointsArray; j++) {

                    point = points[i];
                    if (point != null) {
                        point.prep((doPosp || doVec));
                    }

                    if (point != null && point.visibleHighlight) {
                        if (!thinningLinePts || !point.getConn() || (j % thinFactor == 0)) {
                            drawPoint(lin, point, last, i);
                            pointDrawn = true;
                        } else {
                            pointDrawn = false;
                        }
                        if (pointDrawn) {
                            last = (point.isHidden() ? null : point);
                        }
                    } else {
                        last = null;
                    }
                    i = (i + 1) % numSpotsUsedInPointsArray;
                }
                updateHighlightCountStatus(_highlightSettingMap);
            }

            // Published after both passes.
            numVisiblePoints = tempPointCount;
            if (_needFilteredPoints) {
                // The list is published before the flag is cleared, so the thread polling in
                // getPointsMatchingFilter reads the new list.
                this.filteredPoints = _filteredPoints;
                needFilteredPoints = false; // make points visible
            }
        }

        if (f != null) {
            MP.gc.setFont(f);
        }
        // Leaves MP.gc set to colormap entry 0.
        MP.gc.setColor(colors[0]);
    }

    /**
     * The first matching setting wins. Its total always counts the point, while its visible total
     * counts it only when the point hits the view range.
     */
    private Color assignHighlightColor(Map<String, HighlightSetting> _highlightSettingMap, Point3D point) {

        for (String key : _highlightSettingMap.keySet()) {
            HighlightSetting highlightSetting = _highlightSettingMap.get(key);
            Map<String, PredicateType> highlightFilter =
                    highlightSetting.getHighlightFilter();
            boolean isHighlighted = passHighlightFilter(point, highlightFilter);

            if (isHighlighted) {
                if (point.hit(MP.rx1, MP.rx2, MP.ry1, MP.ry2)) {
                    highlightSetting.incrementRunningVisibleTotal();
                }
                highlightSetting.incrementRunningTotal();
                return highlightSetting.getHighlightColor();
            }
        }
        return null;
    }

    @InternalUseOnly
    public void putHighlightSetting(String name, Map<String, PredicateType> mapPT,
            String color) {
        // A setting with the same name replaces the earlier one, along with its counts.
        HighlightSetting highlightSetting = new HighlightSetting(mapPT, color);
        highlightSettingMap.put(name, highlightSetting);
        refresh();
    }

    @InternalUseOnly
    public void putHighlightSetting(String name, Map<String, PredicateType> mapPT,
            String color, boolean trackFade) {
        putHighlightSetting(name, mapPT, color);
    }

    @InternalUseOnly
    public void putHighlightSetting(String name, Map<String, PredicateType> mapPT,
            Color color) {
        HighlightSetting highlightSetting = new HighlightSetting(mapPT, color);
        highlightSettingMap.put(name, highlightSetting);
        refresh();
    }

    @InternalUseOnly
    public void putHighlightSetting(String name, Map<String, PredicateType> mapPT,
            Color color, boolean trackFade) {
        putHighlightSetting(name, mapPT, color);
    }

    @InternalUseOnly
    public void removeHighlightSetting(String name) {
        // Refreshes only if the map held something.
        if (!highlightSettingMap.isEmpty()) {
            highlightSettingMap.remove(name);
            refresh();
        }
    }

    @InternalUseOnly
    public void clearHighlightSettings() {
        if (!highlightSettingMap.isEmpty()) {
            highlightSettingMap.clear();
            refresh();
        }
    }

    @InternalUseOnly
    public HighlightSetting getHighlightSetting(String name) {
        return highlightSettingMap.get(name);
    }

    @InternalUseOnly
    public Map<String, HighlightSetting> getHighlightSettingsMap() {
        // Returns the live map, so a caller's edits affect the next draw.
        return highlightSettingMap;
    }

    /**
     * Moves this draw's running totals into the published counts and zeroes them for the next
     * draw. Messages go out only for counts that changed: 7 last draw and 9 now sends
     * HIGHLIGHT_TOTAL with 9.
     */
    private void updateHighlightCountStatus(Map<String, HighlightSetting> _highlightSettingMap) {
        for (String key : _highlightSettingMap.keySet()) {
            HighlightSetting highlightSetting = _highlightSettingMap.get(key);
            int currentTotal = highlightSetting.getRunningTotal();
            int previousTotal = highlightSetting.getNumHighlighted();
            int currentVisibleTotal = highlightSetting.getRunningVisibleTotal();
            int previousVisibleTotal = highlightSetting.getNumVisibleHighlighted();

            highlightSetting.setNumHighlighted(currentTotal);
            highlightSetting.clearRunningTotal();

            highlightSetting.setNumVisibleHighlighted(currentVisibleTotal);
            highlightSetting.clearRunningVisibleTotal();

            boolean totalUpdated = (currentTotal != previousTotal);
            boolean visibleTotalUpdated = (currentVisibleTotal != previousVisibleTotal);
            if (sendHighlightTotalMessages && (totalUpdated || visibleTotalUpdated)) {
                if (mwMsgHandler == null) {
                    mwMsgHandler = ((plot)MP.mh).getMessageHandler();
                }
                if (mwMsgHandler != null) {
                    if (totalUpdated) {
                        mwMsgHandler.processMessage(
                                new Message("HIGHLIGHT_TOTAL", currentTotal, key, mwMsgHandler, MP.mh));
                    }
                    if (visibleTotalUpdated) {
                        mwMsgHandler.processMessage(
                                new Message("HIGHLIGHT_VISIBLE_TOTAL", currentVisibleTotal, key, mwMsgHandler, MP.mh));
                    }
                }
            }
        }
    }

    private Color getFadedColor(Color color, int indexPt) {
        // For example, 25 points behind with colorFadeFactor 5 subtracts 5 from each channel. Each
        // channel is held at or above its fade value, so old points settle on the fade color; a
        // channel already below that value is raised to it.
        int grayFactor = computeNumPtsBehind(indexPt) / colorFadeFactor;
        int red = Math.max(color.getRed() - grayFactor, fadeColorR);
        int green = Math.max(color.getGreen() - grayFactor, fadeColorG);
        int blue = Math.max(color.getBlue() - grayFactor, fadeColorB);
        return new Color(red, green, blue);
    }

    private int computeNumPtsBehind(int indexPt) {
        int numPtsBehind;
        // Uses the same wrap test as hasWrapped. Unwrapped, 10 used slots and index 3 give 6 newer
        // points; wrapped with firstPoint 4, index 2 gives 1.
        boolean wrappingPoints = (firstPoint != -1 && numSpotsUsedInPointsArray == points.length
                && points.length >= maxPointsSize);
        if (!wrappingPoints) {
            numPtsBehind = numSpotsUsedInPointsArray - indexPt - 1;
        } else if (indexPt < firstPoint) {
            numPtsBehind = (firstPoint - indexPt) - 1;
        } else {
            numPtsBehind = firstPoint + (numSpotsUsedInPointsArray - indexPt);
        }
        return numPtsBehind;
    }

    private boolean isInTimeWindow(Point3D point) {
        // Both bounds are inclusive and -1 disables a side: oldest 940 keeps a point at 940 and
        // drops one at 939.9.
        if (oldestTimeVisible != -1 && point.time < oldestTimeVisible) {
            return false;
        }
        if (newestTimeVisible != -1 && point.time > newestTimeVisible) {
            return false;
        }
        return true;
    }

    private boolean passVisibilityFilter(Point3D point, Map<String, PredicateType> _visibilityFilter) {

        // Every key must pass; a point lacking a key is tested against null from its filter data
        // table.
        for (String key : _visibilityFilter.keySet()) {
            boolean passTest = PredicateType.passesFilter(_visibilityFilter, key, point.filterDataTable.get(key));
            if (!passTest) {
                return false;
            }
        }
        return true;
    }

    private boolean passHighlightFilter(Point3D point, Map<String, PredicateType> _highlightFilter) {
        // Same all-keys rule as passVisibilityFilter, applied to one highlight setting.
        for (String key : _highlightFilter.keySet()) {
            boolean passTest = PredicateType.passesFilter(_highlightFilter, key,
                    point.filterDataTable.get(key));
            if (!passTest) {
                return false;
            }
        }
        return true;
    }

    private boolean isConeCenterVisible(Point3D point) {
        // Tests only the cone center (POS) against the view bounds, ignoring where the cone ends.
        double x = point.getPosLon();
        double y = point.getPosLat();
        // cone center visibilty test
        if (x < MP.rx1) {
            return false;
        } else if (x > MP.rx2) {
            return false;
        } else if (y < MP.ry1) {
            return false;
        } else if (y > MP.ry2) {
            return false;
        }
        return true;
    }

    void setDrawingConfig(Line lin) { // a method to setup the working variables

        boolean coneFile = false;
        boolean elpsFile = false;
        doPos = doEllipses = doCones = doVec = doPosp = false;

        // ListFile layers have no vector path; doPos needs both X and Y.
        if (isListFile) {
            coneFile = (conic != 0 && bPosX != -1 && bPospX != -1);
            doPosp = (bPospX != -1 && bPospY != -1);
            elpsFile = (bEllipseMajor != -1 && bEllipseMinor != -1 && bPosX != -1);
            doPos = (bPosX != -1 && bPosY != -1);
        } else {
            coneFile = (conic != 0 && bPos != -1 && bPosp != -1);
            elpsFile = (bElps != -1 && bPos != -1);
            doVec = (bVec != -1);
            doPosp = (bPosp != -1);
            // With a vector component the position is not drawn on its own.
            doPos = (bPos != -1 && bVec == -1);
        }
        doCones = (showField(CONES) && coneFile);
        doEllipses = (showField(ELLIPSES) && elpsFile);

        // todo - apply threshold only if lin.radius > 0, use radius as region
        // todo - compute regions in data coordinates if posp not being used
        double vreg;
        // vreg is the smaller view extent, times 50 in views 13 and 10. For example, a 30 by 20
        // view gives 20, so with tlreg 10 _labelZoom is false.
        if (MP.view == 13 || MP.view == 10) {
            vreg = 50 * Math.min(MP.rx2 - MP.rx1, MP.ry2 - MP.ry1);
        } else {
            vreg = Math.min(MP.rx2 - MP.rx1, MP.ry2 - MP.ry1);
        }

        // Labels need the LABELS bit, a name component and enable bit 2.
        _labels = (showField(LABELS) && bName != -1 && (enable & 2) != 0);
        _labelZoom = (vreg < tlreg);

        // Symbols need the SYMBOLS bit and line type bit 32.
        _symbols = (showField(SYMBOLS) && lin.isTypeSet(32));
        _symbolZoom = (vreg < ptSymbolReg);

        _connect = (showField(CONNECT) && bConn != -1);
        _connectAll = (timeAxis && (flags & SHOW_TIME_SCALE_LABELS) == 0);

        _showAll = (!MP.is2D || _connect || _connectAll || doCones);
    }

    /**
     * Draws the positions for the data set
     */
    void drawPoint(Line lin, Point3D point, Point3D last, int index) {
        // The line type and MP.gc color are saved so that both come back unchanged for the caller.
        int saveType = lin.getTypeInt();
        Color saveColor = MP.gc.getColor();

        if (point != null && !point.isHidden()) {

            point.prep(doPosp); // compute the pixel positions for this point

            _selected = (select == point.indexInPointsObject);
            _color = saveColor;

            // Without FLAG data, a positive flag color or a direct color applies. With FLAG data
            // the colormap entry is used even for 0. Indexes past the map are clamped, so 12 with
            // 7 colors gives entry 6.
            if (bFlag == -1 && bFlags[2] == -1) {
                if (point.flagFgColor > 0) {
                    _color = colors[Math.min(point.flagFgColor, colors.length - 1)];
                } else if (point.directColor != null) {
                    _color = point.directColor;
                }
            } else {
                _color = colors[Math.min(point.flagFgColor, colors.length - 1)];
            }

            // The highlight color takes precedence over fading, and the selection color takes
            // precedence over both.
            if (point.highlightColor != null) {
                _color = point.highlightColor;
            } else if (colorFade && !showClusters) {
                _color = getFadedColor(_color, index);
            }

            if (_selected && selectColor != null) {
                _color = selectColor;
            }

            boolean ptEllipsoid = point.ellipsoidSet;
            boolean ptSymbol = (point.symbol != null);
            // skip vector points within 5 pixels of the last point
            if (!ptEllipsoid && !ptSymbol && (doVec && last != null && (Math.abs(point._ixPos - last._ixPos) < 5) && (Math.abs(point._iyPos - last._iyPos) < 5))) {
                return;
            }

            MP.gc.setColor(_color);
            lin.setColor(_color);
            lin.setType(1);

            if (doPos) {
                drawPosSymbolLabel(lin, point, last);
            }
            // skip symbol and ellipse if EllipsoidSet flag is true
            if (!ptSymbol && ptEllipsoid) {
                drawEllipsoid(lin, point);
            }

            if (!ptSymbol && !ptEllipsoid) {
                if (doVec) {
                    drawVec(lin, point);
                }
                if (doCones) {
                    drawCone(lin, point);
                }
                if (doEllipses) {
                    drawEllipse(lin, point);
                }
            }

        }

        if (last != null) {
            last.done();
        }

        last = (point != null && point.isHidden() ? null : point);

        // Reset the MPlot.gc color
        MP.gc.setColor(saveColor);
        lin.setColor(saveColor);
        lin.setType(saveType);
        if (last != null) {
            last.done();
        }
    }

    private void drawCluster(Line lin, int zoomLevel) {
        // RegionGroup groups and draws the points of a list of layers; here the list holds only
        // this layer.
        List<LayerT5> layerT5s = new ArrayList<LayerT5>();
        layerT5s.add(this);
        RegionGroup.drawGrouping(lin, zoomLevel, layerT5s, MP);
    }

    /**
     * If _symbols is true the symbol is drawn at the current point If _labels is true the label is drawn If _connect is
     * true the previous point connected via a line. If a label is drawn and this point is selected, the text from
     * getSelectedText() is drawn.
     */
    private void drawPosSymbolLabel(Line lin, Point3D point, Point3D last) {
        if (MP.gc == null) {
            return;
        }
        int ix = point._ixPos;
        int iy = point._iyPos;
        boolean pointIsSymbol = (point.symbol != null);
        Symbol symbol = (pointIsSymbol) ? point.symbol : lin.getSymbol();
        float prevSymAng = lin.getSymbolHeading();
        String name = point.name;
        boolean sym = true;
        // A point connects when connecting is on and its CONN flag is set, or always on a time
        // axis without time scale labels.
        boolean conn = ((_connect && point.conn) || _connectAll);
        boolean noAuto = ((flags & AUTO_SCALE_LABELS) == 0);
        // A label shows when auto scaling is off, the point is selected, or the view is smaller
        // than tlreg.
        boolean lbl = (noAuto || _selected || _labelZoom);
        /**
         * FLAG for symbol and name
         */
        if (bFlag != -1 || bFlags[0] != -1)
        {
            // With FLAG data, labels and symbols are forced on; the point's flag bytes then choose
            // the symbol and can shorten the name.
            lbl = true;
            sym = true;

            if (!pointIsSymbol && _symbols) {
                String symbolName = XmUtil.getXmSymbolName(point.flagSymCode);
                int symbolSize = point.flagSymSize;

                // An unknown code warns and keeps the default symbol; size 0 or the NULL symbol
                // hides it.
                if (symbolName == null) {
                    warn("Invalid symbol ID (" + point.flagSymCode + ") for plot (" + name + ") using default.");
                } else if (symbolSize <= 0 || symbolName.equals("NULL")) {
                    sym = false;
                } else {
                    symbol = Symbol.get(symbolName, point.flagSymSize);
                }
            }

            if (_labels) {
                byte nameLength = point.flagNameLen;
                // Name length 0 hides the label, and a shorter length truncates: length 4 turns
                // "ALPHA7" into "ALPH".
                if (nameLength == 0) {
                    lbl = false;
                } else if (name.length() > nameLength) {

                    if (nameLength > 0 && nameLength <= name.length()) {
                        name = name.substring(0, nameLength);
                    } else {
                        warn("Invalid name length (" + nameLength + ") for plot (" + name + ").");
                    }
                }
            }
        }
        /**
         * Connection lines:
         */
        if (conn && last != null) {
            // On connected points the symbol also needs the view to be below ptSymbolReg.
            sym = (sym && _symbolZoom);
            // In 2D, longitude jumps of 180 or more are left unjoined, so a pair on opposite sides
            // does not draw a line across the whole map.
            if (!MP.is2D || Math.abs(point.posLon - last.posLon) < 180) {
                // View 14 draws through MP.drawLine in data coordinates on the shared layer line,
                // colored by the point or its highlight, then restores the line color.
                if (MP.view == 14) {
                    double linePoints[];
                    int dim; // 2-d or 3-d
                    if (MP.is2D) {
                        linePoints = new double[] { last.minLon, last.minLat, point.minLon, point.minLat };
                        dim = 2;
                    } else {
                        linePoints = new double[] { last.minLon, last.minLat, last.posAlt, point.minLon, point.minLat,
                                point.posAlt };
                        dim = 3;
                    }
                    Color saveColor = line.getColor();
                    if (point.getColor() != null)
                        line.setColor(point.getColor());
                    if (point.highlightColor != null)
                        line.setColor(point.highlightColor);

                    MP.drawLine(linePoints, 0, dim, 2, line, 16, MP.gc, true);
                    line.setColor(saveColor);
                } else {
                    int lastx;
                    int thisx;
                    int lasty;
                    int thisy;
                    // Above the high-zoom threshold, the segment is clipped to the image rectangle
                    // in double pixel coordinates before being cast to int; if it misses the
                    // image, the stored pixels are used.
                    if (MP.mxx > MPlot.HIGH_ZOOM_MXX) {
                        DPix dPix1 = new DPix(1, 16);
                        DPix dPix2 = new DPix(1, 16);
                        double[] lastPoint;
                        double[] thisPoint;
                        int dim;
                        if (MP.is2D) {

                            lastPoint = new double[] { last.posLon, last.posLat };
                            thisPoint = new double[] { point.posLon, point.posLat };
                            dim = 2;
                        } else {
                            lastPoint = new double[] { last.posLon, last.posLat, last.posAlt };
                            thisPoint = new double[] { point.posLon, point.posLat, point.posAlt };
                            dim = 3;
                        }
                        MP.viewer.rwc2dpix(lastPoint, 0, dim, 1, dPix1);
                        MP.viewer.rwc2dpix(thisPoint, 0, dim, 1, dPix2);
                        IntersectingLine visibleLine = GeometricUtil.adjustToVisibleLine(new Line2D.Double(dPix1.x[0], dPix1.y[0], dPix2.x[0], dPix2.y[0]), new Point2D.Double(MP.ix1, MP.iy1), new Point2D.Double(MP.ix2, MP.iy2));
                        if (visibleLine == null) {
                            lastx = last._ixPos;
                            lasty = last._iyPos;
                            thisx = ix;
                            thisy = iy;
                        } else {
                            Line2D.Double line = visibleLine.getLine();
                            lastx = (int)line.getX1();
                            lasty = (int)line.getY1();
                            thisx = (int)line.getX2();
                            thisy = (int)line.getY2();
                        }
                    } else {
                        lastx = last._ixPos;
                        lasty = last._iyPos;
                        thisx = ix;
                        thisy = iy;
                    }

                    boolean isGraphics2D = MP.gc instanceof Graphics2D;
                    // Thick lines use a BasicStroke on Graphics2D and restore the previous stroke
                    // afterwards.
                    if (line.getThickness() > 1 && isGraphics2D) {
                        Graphics2D gc2d = (Graphics2D)MP.gc;
                        Stroke origStroke = gc2d.getStroke();
                        gc2d.setStroke(new BasicStroke(line.getThickness()));
                        MP.gc.drawLine(lastx, lasty, thisx, thisy);
                        gc2d.setStroke(origStroke);
                    } else {
                        MP.gc.drawLine(lastx, lasty, thisx, thisy);
                    }
                }
            }
        }
        /**
         * Drawing the labels and symbols to the graphics context
         */
        if (noAuto || bFlag != -1 || bFlags[0] != -1 || (ix >= MP.ix1 && ix <= MP.ix2 && iy >= MP.iy1 && iy <= MP.iy2)) {
            if (_symbols && sym && symbol != null) {
                // The heading comes from the point's own symbol, else from HDG; the previous
                // heading is restored at the end.
                if (pointIsSymbol)
                    lin.setSymbolHeading(point.symbol.getHeading());
                else if (bHdg != -1)
                    lin.setSymbolHeading(point.hdg);
                symbol.draw(ix, iy, MP.gc);
            }
            if (_labels && lbl) {
                if (_selected) {
                    // The selected point shows getSelectedText, which may span several lines.
                    name = getSelectedText();
                }
                int xoff = getLabelxoffset(lin.getRadius(), name);
                // Multi-line labels step down by one font height per line, each starting at the
                // same x offset.
                if (name.indexOf('\n') < 0) {
                    MP.gc.drawString(name, ix + xoff, iy + lin.getRadius());

                    // keep track of the drawn labels so that later labels can avoid overlapping them
                    if (MP.labelResolution && MP.resolveHandleLayerLabels)
                        MP.labelPlacer(ix, iy, name.length(), true);
                } else {
                    String[] lines = name.split("\n");
                    int lineHeight = MP.gc.getFontMetrics().getHeight();
                    for (int j = 0; j < lines.length; j++) {
                        int delta = lineHeight * j;
                        MP.gc.drawString(lines[j], ix + xoff, iy + lin.getRadius() + delta);
                        // keep track of the drawn labels so that later labels can avoid overlapping them
                        if (MP.labelResolution && MP.resolveHandleLayerLabels)
                            MP.labelPlacer(ix, iy, lines[j].length(), true);
                    }
                }
            }
        }
        lin.setSymbolHeading(prevSymAng);
    }

    private void drawEllipse(Line lin, Point3D point) {
        // With FLAG data, only points with a nonzero cone flag get an ellipse.
        if (bFlag == -1 || point.flagCone != 0) {
            /*
             * Only draw the ellipse when symbols are off or the ellipse is larger than the symbol.
             * With FILL_CONES a translucent filled ellipse is drawn under the outline.
             */
            double rad = Math.max(point.elpsSemiMajor, point.elpsSemiMinor);
            // The larger semi-axis is scaled by a fixed factor and MP's scales into pixel extents;
            // with symbols on, an ellipse no larger than the symbol size is skipped.
            double dy = rad * 8.983152841195214e-06 * MP.myy;
            double dx = rad * 8.983152841195214e-06 * MP.mxx;
            int r = (lin.getSymbol()).getSize();
            if (!_symbols || dx > r || dy > r) {
                if ((flags & FILL_CONES) != 0) {
                    lin.setType(8);
                    // Masking the ARGB value keeps the RGB and reduces the alpha to at most 0x70
                    // for the fill.
                    lin.setColor(new Color(_color.getRGB() & 0x70ffffff, true));
                    // Tilt is passed as 90 minus tilt, so 30 becomes 60.
                    MP.drawEllipse(point.posLon, point.posLat, point.posAlt, point.elpsSemiMajor,
                            point.elpsSemiMinor, 90.0 - point.elpsTilt, -1, lin, true);
                    lin.setType(1);
                }

                lin.setColor(_color);
                MP.drawEllipse(point.posLon, point.posLat, point.posAlt, point.elpsSemiMajor, point.elpsSemiMinor,
                        90.0 - point.elpsTilt, -1, lin, true);
            }

        }
    }

    private void drawEllipsoid(Line lin, Point3D point) {
        // Draws three sets of cross sections computed from eSlices. They are rotated by the
        // point's Z, Y and X angles, converted from degrees to radians, and centered geodetically
        // or in Cartesian coordinates according to isGeodeticData.
        lin.setColor(_color);

        // Cross sections of the ellipsoid along each axis
        double[][][] wireCage = GeodeticUtil.computeXYZEllipsoidCrossSections(point.ellipsoidSemiMajor,
                point.ellipsoidSemiMinor, point.ellipsoidSemiMedian, eSlices);
        double[][] xCage = wireCage[0];
        double[][] yCage = wireCage[1];
        double[][] zCage = wireCage[2];

        double[][] zyxRotationTMatrix = GeodeticUtil.getZYXRotationTMatrix(Math.toRadians(point.ellipsoidRotationZ),
                Math.toRadians(point.ellipsoidRotationY), Math.toRadians(point.ellipsoidRotationX));

        Position pos = new Position();
        if (isGeodeticData) {
            pos.setGeo(point.posAlt, point.posLat, point.posLon);
        } else {
            pos.setCar(point.posLon, point.posLat, point.posAlt);
        }

        // Drawing ellipsoid slices in 3 dimensions
        for (int cs = 0; cs < xCage.length; cs++) {
            double[] semis = xCage[cs];
            MP.drawEllipsoidSliceXYZ(pos, isGeodeticData, semis, MPlot.ellipseAxis.X, zyxRotationTMatrix, -1, lin, MP.gc, true);
        }
        for (int cs = 0; cs < yCage.length; cs++) {
            double[] semis = yCage[cs];
            MP.drawEllipsoidSliceXYZ(pos, isGeodeticData, semis, MPlot.ellipseAxis.Y, zyxRotationTMatrix, -1, lin, MP.gc, true);
        }
        for (int cs = 0; cs < zCage.length; cs++) {
            double[] semis = zCage[cs];
            MP.drawEllipsoidSliceXYZ(pos, isGeodeticData, semis, MPlot.ellipseAxis.Z, zyxRotationTMatrix, -1, lin, MP.gc, true);
        }
    }

    private void drawCone(Line lin, Point3D point) {
        boolean drawHoriz = ((flags & CONE_FLAG_HORIZ) != 0);
        boolean drawVert = ((flags & CONE_FLAG_VERT) != 0);
        int hLineType = 1;
        int vLineType = drawHoriz && drawVert ? 2 : 1;
        // With FLAG data, POSP becomes the first position and POS the second.
        Position pPos = ((bFlag == -1 && bFlags[0] == -1) ? point.getPos() : point.getPosp());
        Position qPos = ((bFlag == -1 && bFlags[0] == -1) ? point.getPosp() : point.getPos());

        // use the point's cone angle when the data has one
        if (bCone != -1 || bConeA != -1) {
            // This overwrites the layer's cone angle, so afterwards cangle and getConeAngle hold
            // the value of the last cone drawn.
            cangle = point.coneAngle;
        }

        if (bFlag == -1 || bFlags[0] == -1 || point.flagCone != 0) {
            // The fill goes under the outlines: index 0 for the vertical section, 1 for the
            // horizontal.
            if ((flags & FILL_CONES) != 0) {
                lin.setType(8);
                lin.setColor(new Color(_color.getRGB() & 0x70ffffff, true));

                if (drawVert)
                    MP.drawCone(pPos, qPos, conic, cdiv, cangle, crange, lin, 0, true);
                if (drawHoriz)
                    MP.drawCone(pPos, qPos, conic, cdiv, cangle, crange, lin, 1, true);

                lin.setColor(_color);
            }

            if (drawVert) {
                lin.setType(vLineType);
                MP.drawCone(pPos, qPos, conic, cdiv, cangle, crange, lin, 0, true);
            }

            if (drawHoriz) {
                lin.setType(hLineType);
                // Compare mode draws each listed cone algorithm in its own color. It changes
                // static Transform switches and restores them afterwards; the order matters
                // because the switches are global.
                if (!Transform.getCompareConeCode()) {
                    MP.drawCone(pPos, qPos, conic, cdiv, cangle, crange, lin, 1, true);
                } else {
                    // draw the cone with each cone algorithm on the compare list
                    lin.setColor(7);
                    boolean origValueLecacy = Transform.getUseLegacyConeCode();
                    boolean origValueSpherical = Transform.getUseSphericalConeCode();
                    Transform.setUseLegacyConeCode(true);
                    if (Transform.isOnCompareList(Transform.CONE_LEGACY)) {
                        MP.drawCone(pPos, qPos, conic, cdiv, cangle, crange, lin, 1, true);
                    }
                    lin.setColor(3);
                    Transform.setUseSphericalConeCode(true);
                    if (Transform.isOnCompareList(Transform.CONE_SPHERE)) {
                        MP.drawCone(pPos, qPos, conic, cdiv, cangle, crange, lin, 1, true);
                    }
                    lin.setColor(4);
                    Transform.setUseSphericalConeCode(false);
                    if (Transform.isOnCompareList(Transform.CONE_DEFAULT)) {
                        MP.drawCone(pPos, qPos, conic, cdiv, cangle, crange, lin, 1, true);
                    }
                    lin.setColor(_color);
                    Transform.setUseSphericalConeCode(origValueSpherical);
                    Transform.setUseLegacyConeCode(origValueLecacy);
                }
            }

            lin.setType(1);
        }

    }

    private void drawVec(Line lin, Point3D point) {
        // Uses the pixel positions that prep computed in drawPoint.
        MP.gc.drawLine(point._ixPos, point._iyPos, point._ixPosp, point._iyPosp);
    }

    private int getLabelxoffset(int radius, String label) {
        if (MP.gc == null) {
            return -1;
        }
        // Labels sit to the right of the symbol by radius + 2. Left labels move left by the text
        // width, so radius 3 and width 40 give -45.
        int xoff = 2 + radius;
        if (getLeft()) {
            FontMetrics fm = MP.gc.getFontMetrics();
            xoff = -1 * (fm.bytesWidth(label.getBytes(), 0, label.length()) + xoff);
        }
        return xoff;
    }

    /**
     * Returns the type of cone to use<br>
     *
     * @return int - the type of cone to use
     */
    public int getConic() {
        return conic;
    }

    /**
     * Returns the number of conical segments to use<br>
     *
     * @return int - the number of conical segments to use
     */
    public int getConeDiv() {
        return cdiv;
    }

    /**
     * Returns the cone angle.<br>
     *
     * @return double - the angle
     */
    public double getConeAngle() {
        return cangle;
    }

    /**
     * Returns the cone range<br>
     *
     * @return double - the cone range
     */
    public double getConeRange() {
        return crange;
    }

    /**
     * Sets the type of cone to use<br>
     *
     * @param int - the type of cone to use
     */
    public void setConic(int value) {
        // The cone and threshold setters refresh only when the value changes.
        if (conic != value) {
            conic = value;
            refresh();
        }
    }

    /**
     * Sets the number of conical segments to use<br>
     *
     * @param int - the number of conical segments to use
     */
    public void setConeDiv(int value) {
        if (cdiv != value) {
            cdiv = value;
            refresh();
        }
    }

    /**
     * Sets the cone angle.<br>
     *
     * @param double - the angle
     */
    public void setConeAngle(double value) {
        if (cangle != value) {
            cangle = value;
            refresh();
        }
    }

    /**
     * Sets the cone range
     *
     * @param double - the range
     */
    public void setConeRange(double value) {
        if (crange != value) {
            crange = value;
            refresh();
        }
    }

    /**
     * Sets the # of slices for each axis, rounded up to an odd number.
     *
     * @param slicesEachAxis the number of slices
     */
    public void setEllipsoidSlices(int slicesEachAxis) {
        int slices;
        // The count is rounded up to odd: 4 becomes 5, 5 stays 5, and anything up to 1 becomes 1.
        if (slicesEachAxis <= 1) {
            slices = 1;
        } else {
            int halfNumber = slicesEachAxis / 2;
            slices = (halfNumber * 2) + 1;
        }
        this.eSlices = slices;
    }

    /**
     * Returns the view region below which labels are always drawn<br>
     *
     * @return double - the threshold
     */
    public double getTLReg() {
        return tlreg;
    }

    /**
     * Sets the view region below which labels are always drawn<br>
     *
     * @param double - the threshold
     */
    public void setTLReg(double value) {
        if (tlreg != value) {
            tlreg = value;
            refresh();
        }
    }

    /**
     * Return true if left-aligned labels is used<br>
     *
     * @return boolean - true if left-aligned labels is used
     */
    public boolean getLeft() {
        return leftLabels;
    }

    /**
     * Sets the justification for left-aligned labels if value = 1, otherwise right-align<br>.
     *
     * @param int - 1=left justification, 0=right justification
     */
    public void setLeft(int value) {
        // Only 1 means left; any other value means right. This setter always refreshes.
        if (value == 1) {
            this.leftLabels = true;
        } else {
            this.leftLabels = false;
        }
        refresh();
    }

    /**
     * Returns the font size used for labels.<br>
     *
     * @return int - the size of the label fonts
     */
    public int getFontSize() {
        return fontsize;
    }

    /**
     * Set the size to use for label fonts.<br>
     *
     * @param int - the size of the label fonts
     */
    public void setFontSize(int value) {
        this.fontsize = value;
        // A font is built only for positive sizes. Size 0 keeps the old font object, but draw
        // stops using it.
        if (fontsize > 0) {
            font = MP.newFont(MP.font, "", -1, fontsize);
        }
    }

    /**
     * Returns the view region below which symbols are drawn on connected points<br>
     *
     * @return double - the threshold
     */
    public double getPtSymbolReg() {
        return ptSymbolReg;
    }

    /**
     * Set the view region below which symbols are drawn on connected points<br>
     *
     * @param double - the threshold
     */
    public void setPtSymbolReg(double region) {
        if (ptSymbolReg != region) {
            ptSymbolReg = region;
            refresh();
        }
    }

    @Deprecated
    public void select(Position pos) {
        double pp[] = new double[3];
        pp[0] = pos.x;
        pp[1] = pos.y;
        pp[2] = pos.z;
        select(pp);
    }

    @Deprecated
    public void select(double pos[]) {
        // Nearest by pixels within pixelMaxDist; passes -1, which deselects, when nothing is near.
        setSelected(getNearestByPixels(pos, pixelMaxDist));
    }

    @Deprecated
    public void select(int offset) {
        setSelected(offset);
    }

    @Deprecated
    public int select() {
        return getSelectedIndex();
    }

    public Table selectNearest(String mode, Position position) {
        // Returns the new selection's table, or null when nothing was near enough.
        setSelected(getNearest(mode, position));
        return getSelected();
    }

    public Table selectNearest(String mode, Position position, double range) {
        setSelected(getNearest(mode, position, range));
        return getSelected();
    }

    public Table selectNearest(int mode, Position position) throws IllegalArgumentException {
        setSelected(getNearest(mode, position));
        return getSelected();
    }

    public Table selectNearest(int mode, Position position, double range) throws IllegalArgumentException {
        setSelected(getNearest(mode, position, range));
        return getSelected();
    }

    public void setSelectedIndex(int index) {
        setSelected(index);
    }

    @Override
    public void setSelected(int index) {
        activeSelByName = false;
        // Deselecting also clears a multi-selection, sending DESELECT for each entry, and closes
        // popups.
        if (index == -1) {
            if (!allSelected.isEmpty()) {
                sendAllDeselectMessages();
                allSelected.clear();
                refresh();
            }
            if (activePopup) {
                closeCurrentPopups();
            }
        }

        // Captured before any change. A point hidden by the time window or filter has already had
        // its DESELECT sent.
        boolean prevSelectedSinglePtHidden = selectedSinglePtHidden;
        if (select != index) {
            boolean layerHidden = ((enable & 1) == 0);
            // The previous point's table is taken before select changes.
            Table prevTbl = getSelected();
            if (!popMsgTime && prevTbl != null) {
                prevTbl.remove("TIME");
            }
            // No DESELECT is sent for a hidden layer or while select messages are off.
            Table previousSelectionInfo = (layerHidden || !sendSelectMessages ? null : prevTbl);
            select = index;
            refresh();

            if (sendSelectMessages) {
                if (mwMsgHandler == null) {
                    mwMsgHandler = ((plot)MP.mh).getMessageHandler();
                }
                if (mwMsgHandler != null) {
                    if (!layerHidden && !prevSelectedSinglePtHidden && previousSelectionInfo != null) {
                        mwMsgHandler
                                .processMessage(new Message("DESELECT", 0, previousSelectionInfo, mwMsgHandler, MP.mh));
                    }
                    if (select != -1) {
                        Table selTbl = getSelected();
                        if (!popMsgTime) {
                            selTbl.remove("TIME");
                        }
                        mwMsgHandler.processMessage(new Message("SELECT", 0, selTbl, mwMsgHandler, MP.mh));
                    }
                }
            }
            selectedSinglePtHidden = false;
        }
    }

    public void alwaysSelectIndex(int index) {
        alwaysSelectIndex(index, false);
    }

    public void alwaysSelectIndex(int index, boolean onTop) {
        // Unlike setSelected, reselecting the same index sends SELECT again.
        if (select == index && select != -1) {
            if (sendSelectMessages) {
                if (mwMsgHandler == null) {
                    mwMsgHandler = ((plot)MP.mh).getMessageHandler();
                }
                if (mwMsgHandler != null) {
                    Table selTbl = getSelected();
                    if (!popMsgTime) {
                        selTbl.remove("TIME");
                    }
                    mwMsgHandler.processMessage(new Message("SELECT", 0, selTbl, mwMsgHandler, MP.mh));
                }
            }
            selectedSinglePtHidden = false;
        } else {
            setSelectedIndex(index);
        }
        // Set after setSelectedIndex, because setSelected clears it.
        activeSelByName = onTop;
    }

    public void selectByName(String name) {
        if (points == null) {
            return;
        }
        // Picks the first slot with that name in array order; if no slot matches, the selection is
        // cleared.
        for (int i = 0; i < numSpotsUsedInPointsArray; i++) {
            if (points[i] != null && name.equals(points[i].name)) {

                alwaysSelectIndex(i, true);
                return;
            }
        }
        setSelectedIndex(-1);
    }

    private void sendAllSelectMessages() {

        // One SELECT per cached slot, in cache order.
        if (sendSelectMessages && !allSelected.isEmpty()) {
            if (mwMsgHandler == null) {
                mwMsgHandler = ((plot)MP.mh).getMessageHandler();
            }
            if (mwMsgHandler != null) {
                for (int selection : allSelected) {
                    Table pntTable = getPoint(selection);
                    if (!popMsgTime) {
                        pntTable.remove("TIME");
                    }
                    mwMsgHandler.processMessage(new Message("SELECT", 0, pntTable, mwMsgHandler, MP.mh));
                }
            }
        }
    }

    private void sendAllDeselectMessages() {
        if (sendSelectMessages && !allSelected.isEmpty()) {
            if (mwMsgHandler == null) {
                mwMsgHandler = ((plot)MP.mh).getMessageHandler();
            }
            if (mwMsgHandler != null) {
                for (int selection : allSelected) {
                    Table pntTable = getPoint(selection);
                    if (!popMsgTime) {
                        pntTable.remove("TIME");
                    }
                    mwMsgHandler.processMessage(new Message("DESELECT", 0, pntTable, mwMsgHandler, MP.mh));
                }
            }
        }
    }

    public int getSelectedIndex() {
        return (select < 0 ? -1 : select);
    }

    public Table getSelected() {
        // null when nothing is selected or the slot is empty.
        return (select < 0 ? null : getPoint(select));
    }

    public void setSelectionKeys(String keys) {
        // null brings back name-only label text.
        if (keys == null) {
            selectedKeys = null;
        } else {
            selectedKeys = keys.trim().toUpperCase().split(SPLIT_REGEX);
        }
    }

    public String getSelectedText() {
        return getSelectedText(selectedKeys);
    }

    private String getSelectedText(String[] keys) {
        Table table = getSelected();
        StringBuffer str = new StringBuffer();
        if (table != null) {
            // Without keys the text is just NAME. Otherwise there is one "KEY = value" line per
            // key present, with the key padded to 4 characters; geodetic positions print as DMS
            // lon and lat plus altitude in meters.
            if (keys == null) {
                str.append(table.get("NAME"));
            } else {
                for (int i = 0; i < keys.length; i++) {
                    Object value = table.get(keys[i]);
                    if (value != null) {

                        if (value instanceof Position) {
                            Position pos = (Position)value;
                            if (pos.referenceFrame == 1) {
                                value = Convert.deg2dmsUnicode(pos.getLon(), "EW") + " "
                                        + Convert.deg2dmsUnicode(pos.getLat(), "NS") + " " + (float)pos.getAlt() + "m";
                            }
                        }
                        if (str.length() > 0) {
                            str.append("\n");
                        }
                        str.append(StringUtil.padRight(keys[i], 4));
                        str.append(" = ");
                        str.append(value);
                    }
                }
            }
        }
        return str.toString();
    }

    /**
     * Retrieves the index of the point which is closest to the given position<br>
     *
     * @param String pointer to the string mode (described above)
     * @param Position pointer to the position class containing the test point
     * @return int representing the closest point index. If no point was closest, -1 will be returned.
     */
    public int getNearest(String mode, Position position) throws IllegalArgumentException {
        // Mode names map through selectionModes (Pixel 1, GreatArc 2). An unknown name gives -1,
        // and getNearest then throws IllegalArgumentException.
        return getNearest(Parser.find(selectionModes, mode, -1), position);
    }

    @Override
    public int[] getPositionOfNearestObject(Message msg, int type) {
        // Check for auto-push and visibility
        int returnIndex[] = null;
        // Returns {pixel distance, slot} or null. It deselects first whenever the message
        // qualifiers are a table.
        if (isVisible() && (getAutoSelEnable() & type) != 0) {
            Table quals = null;
            if (msg.quals instanceof Table) {
                quals = (Table)msg.quals;
            }
            if (quals != null) {
                // Always try to deselect first
                setSelected(-1);
                Object obj = quals.get("ORIG_MSG_DATA");
                if (obj instanceof MouseEvent) {
                    MouseEvent me = (MouseEvent)obj;
                    returnIndex = getPositionOfNearestObject(me);
                }
            }
        }
        return returnIndex;
    }

    int[] getPositionOfNearestObject(MouseEvent me) {
        Point pnt = me.getPoint();
        // Return the pixel distance and the index of the nearest point
        return getNearestPosition(pnt);
    }

    int[] getNearestPosition(Point point) {
        // getNearestPixelIndex writes distFromCurrentPix on the chosen point during the search.
        int select = getNearestPixelIndex(point.x, point.y, pixelMaxDist);
        if (select < 0) {
            return null;
        }
        int pos[] = new int[2];
        Point3D pnt = getPointAt(select);
        pnt.prep(false);
        pos[0] = pnt.distFromCurrentPix;
        pos[1] = select;
        return pos;
    }

    /**
     * Retrieves the index of the point which is closest to the given Position, using range threshold<br>
     *
     * @param String specifying the selection mode
     * @param Position threshold
     * @return int representing the closest point index. If no point was closest, -1 will be returned.
     */
    public int getNearest(String mode, Position position, double range) {
        return getNearest(Parser.find(selectionModes, mode, -1), position, range);
    }

    /**
     * Retrieves the index of the point which is closest to the given position<br>
     *
     * @param int representing mode as described above
     * @param Position class containing point to test
     * @return int representing the closest point index. If no point was closest, -1 will be returned.
     */
    public int getNearest(int mode, Position position) throws IllegalArgumentException {
        // Pixel mode is limited to pixelMaxDist; great-arc mode has no limit.
        switch (mode) {
            case NEAREST_BY_PIXELS:
                return getNearest(mode, position, pixelMaxDist);
            case NEAREST_BY_GREAT_ARC:
                return getNearest(mode, position, -1.);
            default:
                return getNearest(mode, position, -1.);
        }
    }

    /**
     * Retrieves the index of the point which is closest to the given Position, using range threshold<br>
     *
     * @param int representing selection modem as described above
     * @param Position threshold
     * @return int representing the closest point index. If no point was closest, -1 will be returned.
     */
    public int getNearest(int mode, Position position, double range) throws IllegalArgumentException {
        switch (mode) {
            case NEAREST_BY_PIXELS:
                return getNearestByPixels(position, range);
            case NEAREST_BY_GREAT_ARC:
                return getNearestByGreatArc(position, range);
            default:
                throw new java.lang.IllegalArgumentException("LayerT5: Unknown selection mode (" + mode + ").");
        }
    }

    private int getNearestByPixels(Position pos, double range) {
        double pp[] = new double[3];
        if (pos.referenceFrame == 1) {
            pp[0] = pos.x; // longitude
            pp[1] = pos.y; // latitude
            pp[2] = pos.z; // altitude
        } else {
            pp[0] = pos.x; // x
            pp[1] = pos.y; // y
            pp[2] = pos.z; // z
        }
        return getNearestByPixels(pp, range);
    }

    private int getNearestByPixels(double[] pos, double range) {
        // Without a position component there is nothing to select.
        if (bPos == -1 && bPosX == -1) {
            return -1;
        }

        MPoint ppos = new MPoint();
        MP.viewer.rwc2pix(pos, ppos);
        return getNearestPixelIndex(ppos.x, ppos.y, range);
    }

    private int getNearestPixelIndex(int x, int y, double range) {
        if (points == null) {
            return -1;
        }

        int _select = -1;
        // The range is rounded up: 4.2 pixels gives 5, compared as 25 squared.
        int mdist = (int)Math.ceil(range); // maximum distance in pixels
        int mdistSquared = mdist * mdist;
        for (int i = (hasWrapped() ? firstPoint : 0), j = 0; j < numSpotsUsedInPointsArray; j++, i = (i + 1) % numSpotsUsedInPointsArray) {
            Point3D point = points[i];
            // Skips empty, hidden, filtered and off-image points.
            if (point == null || point.isHidden()
                    || (visibilityFilter != null && !passVisibilityFilter(point, visibilityFilter))) {
                continue;
            }

            point.getPosPix(pix);
            int ix = pix.x[0];
            int iy = pix.y[0];
            if (ix < MP.ix1 || ix > MP.ix2 || iy < MP.iy1 || iy > MP.iy2) {
                continue;
            }
            int dx = ix - x;
            int dy = iy - y;

            /* -- square distance -- */
            int distSquared = (dx * dx + dy * dy);

            // on equal distance prefer highlighted points
            if (distSquared <= mdistSquared && (distSquared < mdistSquared || _select == -1
                    || point.highlightColor != null || points[_select].highlightColor == null)) {
                _select = i;
                mdistSquared = distSquared;
                point.distFromCurrentPix = (int)Math.sqrt(mdistSquared);
            }
        }
        return _select;
    }

    private int getAllSelectedObjects(Message msg, int maxDistSquared) {

        // Returns HIDDEN_PIXEL_DIST when nothing can be searched. The cache is cleared and
        // DESELECTs are sent only once the message carries a mouse event.
        if (!isVisible() || msg.data == "NULL") {
            return HIDDEN_PIXEL_DIST;
        }

        if (!(msg.quals instanceof Table)) {
            return HIDDEN_PIXEL_DIST;
        }

        Table quals = (Table)msg.quals;

        if (!(quals.get("ORIG_MSG_DATA") instanceof MouseEvent)) {
            return HIDDEN_PIXEL_DIST;
        }
        MouseEvent me = (MouseEvent)quals.get("ORIG_MSG_DATA");
        Point clickPnt = me.getPoint();
        sendAllDeselectMessages();
        allSelected.clear();

        if (!isVisible() || points == null) {
            return HIDDEN_PIXEL_DIST;
        }

        if (bPos == -1 && bPosX == -1) {
            return HIDDEN_PIXEL_DIST;
        }
        int cDistSquared = maxDistSquared;
        int x = clickPnt.x; // x in pixels
        int y = clickPnt.y; // y in pixels

        // Loop through points computing nearest pixel:
        for (int i = (hasWrapped() ? firstPoint : 0), j = 0; j < numSpotsUsedInPointsArray; j++, i = (i + 1) % numSpotsUsedInPointsArray) {
            Point3D point = points[i];
            if (point == null || point.isHidden()
                    || (visibilityFilter != null && !passVisibilityFilter(point, visibilityFilter))) {
                continue;
            }

            point.getPosPix(pix);

            // pix is the pixel position of this point
            int ix = pix.x[0];
            int iy = pix.y[0];

            // skip points outside the image
            if (ix < MP.ix1 || ix > MP.ix2 || iy < MP.iy1 || iy > MP.iy2) {
                continue;
            }

            int dx = ix - x;
            int dy = iy - y;
            int distSquared = (dx * dx + dy * dy);

            // An equal distance adds the point. A closer one adds it, and clears the others only
            // if the old best lay beyond pixelDirectDistSquared. A farther point within
            // pixelDirectDistSquared is still added, so close groups are selected together.
            if (distSquared == cDistSquared) {
                allSelected.add(i);
            } else if (distSquared < cDistSquared) {
                if (cDistSquared > pixelDirectDistSquared) {
                    allSelected.clear(); // drop the more distant points
                }
                allSelected.add(i);
                cDistSquared = distSquared;
            } else if (distSquared < pixelDirectDistSquared) {
                allSelected.add(i);
                cDistSquared = Math.min(distSquared, cDistSquared);
            }
        }
        // Reversed so the last point found comes first for nextCachedSelected.
        Collections.reverse(allSelected);
        return cDistSquared;
    }

    private int getNearestByGreatArc(Position pos, double range) {
        int _select = -1;
        // Without a position component this warns and returns -1.
        if (bPos == -1 && bPosX == -1) {
            warn("Can not select by great arc, no POS component found.");
        } else {
            if (pos.referenceFrame == 0) {
                pos.car2geo();
            }

            Position point = new Position(1);
            // A negative range means no limit. Distances up to and including the range qualify,
            // and on ties the later point wins.
            double lastDist = (range < 0 ? Double.MAX_VALUE : range);

            // Loop through points computing smallest great arc
            for (int i = (hasWrapped() ? firstPoint : 0), j = 0; j < numSpotsUsedInPointsArray; j++, i = (i + 1) % numSpotsUsedInPointsArray) {
                Point3D pnt = points[i];
                if (pnt == null) {
                    continue;
                }

                if (pnt.isHidden() || (visibilityFilter != null && !passVisibilityFilter(pnt, visibilityFilter))) {
                    continue;
                }
                point.lon = pnt.posLon;
                point.lat = pnt.posLat;
                point.alt = pnt.posAlt;
                point.referenceFrame = 1;

                double dist = Transform.greatArc(pos, point); // distance in meters
                pos.car2geo();
                if (dist <= lastDist) {
                    _select = i;
                    lastDist = dist;
                }
            }
        }
        return _select;
    }

    private boolean hasWrapped() {
        // True only in ring mode with every slot in use and the length at the cap; only then do
        // the walks start at firstPoint.
        return firstPoint != -1 && points != null && numSpotsUsedInPointsArray == points.length
                && points.length >= maxPointsSize;
    }

    private Point3D getPointAt(int index) {
        return points[index];
    }

    /*
     * Number of points counted as visible in the last draw.
     */
    int getNumVisiblePoints() {
        // Cluster drawing reports 0 visible points.
        if (showClusters) {
            return 0;
        }
        return numVisiblePoints;
    }

    /*
     * Returns the point at the index if it should be drawn: with quickDraw in 2D only points inside the view,
     * otherwise also points whose neighbours are visible or whose connecting lines cross the view.
     */
    private Point3D getVisiblePoint(int index, boolean posp, boolean cones, boolean ellipses) {
        // Handles a layer that has no points array yet.
        if (points == null || points.length == 0) {
            return null;
        }
        Point3D pnt = points[index];
        if (pnt == null) {
            return null;
        }

        if (quickDraw && MP.is2D) {
            if (!pnt.hit(MP.rx1, MP.rx2, MP.ry1, MP.ry2)) {
                pnt.in2DViewRange = false;
                return null;
            } else {
                pnt.in2DViewRange = true;
            }
        } else if (!isPointVisible(index)) {
            pnt.in2DViewRange = false;
            // keep the point if a neighbour is visible or a connecting line crosses the view
            if (!isPointVisible(index + 1) && !isPointVisible(index - 1) && !isLineVisibleToFromPoint(index)) {
                return null;
            }
        } else {
            // In 3D in2DViewRange is false; a cone also needs its center in view.
            pnt.in2DViewRange = MP.is2D && (!pnt.coneSet || isConeCenterVisible(pnt));
        }

        // Pixel positions are computed only for points that are kept.
        pnt.prep(posp);

        return pnt;
    }

    private boolean isPointVisible(int index) {
        // Indexes out of range, as happens for the neighbours of the end slots, count as not
        // visible; in 3D every stored point counts as visible.
        if (index < 0 || index > points.length - 1) { // must be within index on array
            return false;
        }
        Point3D point = points[index];
        if (point == null) {
            return false;
        }
        if (MP.is2D && !point.hit(MP.rx1, MP.rx2, MP.ry1, MP.ry2)) {
            return false;
        }
        return true;
    }

    /*
     * Checks whether the line from this point to the next or to the previous point may cross the view.
     */
    private boolean isLineVisibleToFromPoint(int index) {
        // Uses a bounding test: a segment is dropped only when both ends lie beyond the same edge,
        // so some segments that pass outside a corner still count as visible.
        boolean visNext = false;
        boolean visLast = false;

        if (index < 0) { // must be within index on array
            return false;
        }
        Point3D point = points[index];
        if (point == null) { // is this point there?
            return false;
        }

        Point3D next = null;
        if (index + 1 < points.length) {
            next = points[index + 1];
        }
        if (next != null) {
            visNext = true;
            // compare points range to see if they intersect the view range
            if ((point.maxLon < MP.rx1 && next.maxLon < MP.rx1) || // point off left of view
                    (point.minLon > MP.rx2 && next.minLon > MP.rx2) || // point off right of view
                    (point.maxLat < MP.ry1 && next.maxLat < MP.ry1) || // point off bottom of view
                    (point.minLat > MP.ry2 && next.minLat > MP.ry2)) // point off top of view
            {
                visNext = false;
            }
        }

        Point3D last = null;
        if (index - 1 >= 0) {
            last = points[index - 1];
        }
        if (last != null) {
            visLast = true;
            // compare points range to see if they intersect the view range
            if ((point.maxLon < MP.rx1 && last.maxLon < MP.rx1) || // point off left of view
                    (point.minLon > MP.rx2 && last.minLon > MP.rx2) || // point off right of view
                    (point.maxLat < MP.ry1 && last.maxLat < MP.ry1) || // point off bottom of view
                    (point.minLat > MP.ry2 && last.minLat > MP.ry2)) // point off top of view
            {
                visLast = false;
            }
        }
        return visNext || visLast;
    }

    /**
     * Get the name of the specified "point" in the stream<br>
     *
     * @deprecated
     * @param int - the point index (0 to n-1)
     * @return String - the name
     */
    @Deprecated
    final protected String getPointName(int index) {
        // The deprecated getters read from a copied table and return null for an empty slot.
        Table tbl = getPoint(index);
        return (tbl == null ? null : tbl.getS("NAME"));
    }

    /**
     * Get the note of the specified "point" in the stream<br>
     *
     * @deprecated
     * @param int - the point index (0 to n-1)
     * @return String - the note
     */
    @Deprecated
    final protected String getPointNote(int index) {
        Table tbl = getPoint(index);
        return (tbl == null ? null : tbl.getS("NOTE"));
    }

    /**
     * Get the heading of the specified "point" in the stream<br>
     *
     * @deprecated
     * @param int - the point index (0 to n-1)
     * @return float[] - the heading
     */
    @Deprecated
    final protected float[] getPointHeading(int index) {
        Table tbl = getPoint(index);
        return (tbl == null ? null : (float[])tbl.getKey("HDG"));
    }

    /**
     * Get the position of the specified "point" in the stream<br>
     *
     * @deprecated
     * @param int - the point index (0 to n-1)
     * @return double[] - the position {lon, lat, alt}
     */
    @Deprecated
    final protected double[] getPointPos(int index) {
        Table tbl = getPoint(index);
        return (tbl == null ? null : (double[])tbl.getKey("POS"));
    }

    @Deprecated
    final protected double[] getAllPointPos() {
        double[] allPos = new double[3 * numSpotsUsedInPointsArray];
        for (int i = 0, j = 0; j < allPos.length; i++, j += 3) {
            System.arraycopy(getPointPos(i), 0, allPos, j, 3);
        }
        return allPos;
    }

    @Deprecated
    final protected double[] getAllPointPosp() {
        double[] allPos = new double[3 * numSpotsUsedInPointsArray];
        for (int i = 0, j = 0; j < allPos.length; i++, j += 3) {
            System.arraycopy(getPointPosp(i), 0, allPos, j, 3);
        }
        return allPos;
    }

    /**
     * Get the POSP position of the specified point
     *
     * @deprecated
     * @param int - index of point
     * @return double[] - the position POSP
     */
    @Deprecated
    final protected double[] getPointPosp(int index) {
        Table tbl = getPoint(index);
        return (tbl == null ? null : (double[])tbl.getKey("POSP"));
    }

    /**
     * Get the ELPS parameters of the specified point
     *
     * @deprecated
     * @param int - index of point
     * @return double[] - the ellipse parameters ELPS
     */
    @Deprecated
    final protected double[] getPointElps(int index) {
        Table tbl = getPoint(index);
        return (tbl == null ? null : (double[])tbl.getKey("ELPS"));
    }

    /**
     * Get the CONE parameters of the specified point
     *
     * @deprecated
     * @param int - index of point
     * @return double[] - cone parameters
     */
    @Deprecated
    final protected double[] getPointCone(int index) {
        Table tbl = getPoint(index);
        return (tbl == null ? null : (double[])tbl.getKey("CONE"));
    }

    /**
     * Get the FLAG bytes of the specified point
     *
     * @deprecated
     * @param int - index of point
     * @return byte[] - flag bytes
     */
    @Deprecated
    final protected byte[] getPointFlag(int index) {
        Table tbl = getPoint(index);
        return (tbl == null ? null : (byte[])tbl.getKey("FLAG"));
    }

    /**
     * Get a FLAG byte of the specified point
     *
     * @deprecated
     * @param index point offset
     * @param id flag byte offset
     * @return byte - the flag byte
     */
    @Deprecated
    final protected byte getPointFlag(int index, int id) {
        byte[] flags = getPointFlag(index);
        // Missing flags give 0.
        return (flags == null ? (byte)0 : flags[id]);
    }

    /**
     * Get the CONN bytes of the specified point
     *
     * @deprecated
     * @param int - index of point
     * @return byte[] - conn parameters
     */
    @Deprecated
    final protected byte[] getPointConn(int index) {
        Table tbl = getPoint(index);
        return (tbl == null ? null : (byte[])tbl.getKey("CONN"));
    }

    /**
     * Get the count of Points in the Layer, without any check for finite or valid attributes. Essentially... number of
     * points in the points array.
     *
     * @return int - the number of points
     */
    @Deprecated
    protected int getPointCount() {
        return numSpotsUsedInPointsArray;
    }

    public int countPointsInRange(double x1, double x2, double y1, double y2) {
        // A box with zero width or zero height counts nothing.
        if (y1 == y2) {
            return 0;
        }
        if (x1 == x2) {
            return 0;
        }

        // The corners may come in either order.
        final double xmin = Math.min(x1, x2);
        final double xmax = Math.max(x1, x2);
        final double ymin = Math.min(y1, y2);
        final double ymax = Math.max(y1, y2);
        int indexX1 = RegionGroup.getXIndex(xmin);
        int indexX2 = RegionGroup.getXIndex(xmax);
        int indexY1 = RegionGroup.getYIndex(ymin);
        int indexY2 = RegionGroup.getYIndex(ymax);

        final double startXRWC = getRwcFromIndex(indexX1, 0, true);
        final double endXRWC = getRwcFromIndex(indexX2, 0, false);
        final double startYRWC = getRwcFromIndex(indexY1, 1, true);
        final double endYRWC = getRwcFromIndex(indexY2, 1, false);
        int pntCount = 0;

        // Only a box within the span of its grid cells is counted; otherwise the result is 0.
        if (xmin >= startXRWC && xmax <= endXRWC && ymin >= startYRWC && ymax <= endYRWC) {
            for (int i = indexX1; i <= indexX2; i++) {
                for (int j = indexY1; j <= indexY2; j++) {
                    if (regionGroups[i][j] == null) {
                        continue;
                    }
                    RegionGroup cg = regionGroups[i][j];
                    // Cells wholly inside the box use their stored count, and partly covered cells
                    // count point by point.
                    if (cg.minX >= xmin && cg.maxX <= xmax && cg.minY >= ymin && cg.maxY <= ymax) {
                        pntCount += regionGroups[i][j].getNumPtsInRegionGroup();
                    } else {
                        pntCount += cg.countPointsInRange(xmin, xmax, ymin, ymax);
                    }

                }
            }
        }

        return pntCount;
    }

    double getRwcFromIndex(int val, int xOrY, boolean start) {
        // Cell edges: start = index*20 - half the range, and end = start + 20. For example, index
        // 2 starts at 40 minus half the longitude range.
        int addToComplete = 0;
        if (xOrY == 0) {
            if (!start) {
                addToComplete = 20;
            }

            return (val * 20 - MPlot.LONGITUDE_RANGE / 2) + addToComplete;
        } else {
            if (!start) {
                addToComplete = 20;
            }
            return (val * 20 - MPlot.LATITUDE_RANGE / 2) + addToComplete;
        }
    }

    /**
     * Get a copy of the point. Changes to the table are kept in the layer only by using setPoint.
     *
     * @param index the point index want to read
     * @return a copy of the point values
     */
    public Table getPoint(int index) {
        Table tbl = null;

        // Each call builds a new table through toTable.
        if (index >= 0 && index < numSpotsUsedInPointsArray && points[index] != null) {
            tbl = points[index].toTable();
        }

        return tbl;
    }

    /**
     * Sets or appends (index -1) a point from a table.
     */
    public void setPoint(int index, Table table) {
        // The first point decides which components all points carry. Later points must match them
        // exactly, or IllegalArgumentException is thrown.
        if (numSpotsUsedInPointsArray == 0) {
            updatePointsComponents(table);
        } else {
            validatePointComponents(table, false);
        }

        // convert to Point
        Point3D point = new Point3D(table, this);
        if (index < 0) {
            index = numSpotsUsedInPointsArray; // this allows append to end if an argument of -1 is made
        }
        // An index at or past the end appends the point at the next slot.
        if (index >= numSpotsUsedInPointsArray) {
            while (index + 1 < numSpotsUsedInPointsArray) {
                addPoint(null, true);
            }
            addPoint(point, true);
            // Brings size in line with the array length, which addPoint may have doubled.
            setSizeWithForceOpt(points.length, false);
        } else {
            // replace point at index
            points[index] = point;
        }

        // The first point on a plot not showing the full map, outside view 15, sets x1..z2 to
        // itself. minMaxSet is cleared before and after updateRange, so later points start the
        // extents afresh.
        if (MP != null && !MP.isFullMap() && MP.view != 15 && numSpotsUsedInPointsArray == 1) {
            // Match the range to this first point
            rangeMatchPoint(point);

            minMaxSet = false;
            updateRange(point);
            minMaxSet = false;
            MP.useRange();
        } else if (MP != null && !MP.isFullMap()) {
            updateRange(point);
            MP.useRange();
        }

        refresh();
    }

    public synchronized void setAllPoints(Point3D[] pts3D) {
        // Replaces the array outright and keeps it by reference. Every entry must be non-null, and
        // pointsNulled, the time order and firstPoint are left unchanged.
        points = pts3D;
        numSpotsUsedInPointsArray = pts3D.length;

        for (Point3D pnt : pts3D) {
            pnt.setFilterDataTable(addNameFD, addPosFD, addPospFD, addElpsFD, addConeFD, addTimeFD,
                    addNoteFD, addMetaFD);
            if (formRegionGroups) {
                addPointToRegion(pnt);
            }
        }
        refresh();
    }

    public void mergePoint(int index, Table table) {
        // Merging into an existing slot allows missing components; fromTable updates an existing
        // point in place.
        boolean mergingWithExistingPt = (index >= 0 && index < numSpotsUsedInPointsArray);
        if (numSpotsUsedInPointsArray == 0) {
            updatePointsComponents(table);
        } else if (numSpotsUsedInPointsArray > 0) {
            validatePointComponents(table, mergingWithExistingPt);
        }

        if (((LayerT5.debugMask & 1) != 0)) {
            System.out.println("******** LayerT5.mergePoint********: index=" + index + ", #pts="
                    + numSpotsUsedInPointsArray);
        }

        if (index < 0) {
            index = numSpotsUsedInPointsArray; // this allows append to end if an argument of -1 is made
        }
        if (!mergingWithExistingPt) {
            Point3D point = new Point3D(table, this); // convert to Point
            // ---- the following constitutes an append
            while (index + 1 < numSpotsUsedInPointsArray) {
                // make sure the array is contiguous thru index
                addPoint(null, true);
            }
            addPoint(point, true);
            setSizeWithForceOpt(points.length, false); // force size to be the same as points just merged
        } else {
            if (points[index] == null) {
                points[index] = new Point3D(table, this);
            } else {
                points[index].fromTable(table);
            }
        }
        refresh();
    }

    public void mergeAllPoints(Table table) {
        // Applies one table to every used slot and fills empty slots with new points.
        if (numSpotsUsedInPointsArray > 0) {
            validatePointComponents(table, true);
        }

        if (((LayerT5.debugMask & 1) != 0)) {
            System.out.println("******LayerT5.mergeAllPoints********: #pts=" + numSpotsUsedInPointsArray);
        }

        for (int index = 0; index < numSpotsUsedInPointsArray; index++) {
            if (points[index] == null) {
                points[index] = new Point3D(table, this);
            } else {
                points[index].fromTable(table);
            }
        }
        refresh();
    }

    private void updatePointsComponents(Table table) {
        // -2 marks a component that exists without a byte offset; the validity checks treat only
        // -1 as absent.
        if (bName == -1 && table.containsKey("NAME")) {
            bName = -2;
        }
        if (bPos == -1 && table.containsKey("POS")) {
            bPos = -2;
        }
        if (bPosp == -1 && table.containsKey("POSP")) {
            bPosp = -2;
        }
        if (bFlag == -1 && table.containsKey("FLAG")) {
            bFlag = -2;
        }
        if (bNote == -1 && table.containsKey("NOTE")) {
            bNote = -2;
        }
        if (bElps == -1 && table.containsKey("ELPS")) {
            bElps = -2;
        }
        if (bConn == -1 && table.containsKey("CONN")) {
            bConn = -2;
        }
        if (bHdg == -1 && table.containsKey("HDG")) {
            bHdg = -2;
        }
    }

    private void validatePointComponents(Table table, boolean isMerge) {
        // Builds both lists before throwing, so the message names every mismatch.
        if (table == null) {
            return;
        }
        StringBuilder additionalKeys = new StringBuilder();
        StringBuilder missingKeys = new StringBuilder();

        boolean ptHasName = table.containsKey("NAME");
        boolean ptHasPos = table.containsKey("POS");
        boolean ptHasPosp = table.containsKey("POSP");
        boolean ptHasFlag = table.containsKey("FLAG");
        boolean ptHasNote = table.containsKey("NOTE");
        boolean ptHasElps = table.containsKey("ELPS");
        boolean ptHasConn = table.containsKey("CONN");
        boolean ptHasHdg = table.containsKey("HDG");

        if (bName == -1 && ptHasName) {
            additionalKeys.append(" \"NAME\"");
        }
        if (bPos == -1 && ptHasPos) {
            additionalKeys.append(" \"POS\"");
        }
        if (bPosp == -1 && ptHasPosp) {
            additionalKeys.append(" \"POSP\"");
        }
        if (bFlag == -1 && ptHasFlag) {
            additionalKeys.append(" \"FLAG\"");
        }
        if (bNote == -1 && ptHasNote) {
            additionalKeys.append(" \"NOTE\"");
        }
        if (bElps == -1 && ptHasElps) {
            additionalKeys.append(" \"ELPS\"");
        }
        if (bConn == -1 && ptHasConn) {
            additionalKeys.append(" \"CONN\"");
        }
        if (bHdg == -1 && ptHasHdg) {
            additionalKeys.append(" \"HDG\"");
        }

        // Merges may leave components out; only full replacements must carry every component.
        if (!isMerge) {
            if (bName != -1 && !ptHasName) {
                missingKeys.append(" \"NAME\"");
            }
            if (bPos != -1 && !ptHasPos) {
                missingKeys.append(" \"POS\"");
            }
            if (bPosp != -1 && !ptHasPosp) {
                missingKeys.append(" \"POSP\"");
            }
            if (bFlag != -1 && !ptHasFlag) {
                missingKeys.append(" \"FLAG\"");
            }
            if (bNote != -1 && !ptHasNote) {
                missingKeys.append(" \"NOTE\"");
            }
            if (bElps != -1 && !ptHasElps) {
                missingKeys.append(" \"ELPS\"");
            }
            if (bConn != -1 && !ptHasConn) {
                missingKeys.append(" \"CONN\"");
            }
            if (bHdg != -1 && !ptHasHdg) {
                missingKeys.append(" \"HDG\"");
            }
        }

        boolean invalidExtraComponents = (additionalKeys.length() != 0);
        boolean missingComponents = (missingKeys.length() != 0);

        if (invalidExtraComponents || missingComponents) {
            StringBuilder sb = new StringBuilder();
            sb.append("LayerT5: Invalid new/updated Point with table: ").append(table);
            sb.append("\n New/updated Point MUST match existing Point Components so that they are homogeneous.");
            if (invalidExtraComponents) {
                sb.append("\n - new/updated Point contains these invalid additional Type 5000 Components: ")
                        .append(additionalKeys);
            }
            if (missingComponents) {
                sb.append("\n - new/replaced Point is missing these Type 5000 Components: ").append(missingKeys);
            }
            throw new IllegalArgumentException(sb.toString());
        }
    }

    public synchronized void deletePoint(int index) {

        if (points[index] == null) {
            return; // return if point was already null
        }

        if (index < 0 && index >= numSpotsUsedInPointsArray) {
            return;
        }
        // Removes the point from the region grid, clears the selection if needed, and pushes the
        // slot for reuse; numSpotsUsedInPointsArray does not change.
        removePointFromRegion(points[index]);

        // Clear the selection if it is this point
        if (select == index) {
            setSelected(-1);
        }
        points[index] = null;
        pointsNulled.push(index);

        if (MP != null && MP.view == 15 && isPointMaxRange(points[index])) {

            recalculateFullRange();
        }

        refresh();
    }

    /**
     * Clears all the points from the layer.<br>
     *
     * @return boolean true upon success
     */
    @Override
    public synchronized boolean clear() {
        // Returns false when there are no points or every slot is already nulled.
        if (numSpotsUsedInPointsArray == 0 || pointsNulled.size() == points.length) {
            return false;
        }
        setSelected(-1);
        // A new array at the layer size drops every old reference.
        points = new Point3D[size];
        pointsNulled = new Stack<Integer>();
        if (needsTimeOrder) {
            timeSortOfPtIndicies = new LinkedList<Integer>();
        }
        numSpotsUsedInPointsArray = 0;
        // A firstPoint of -1 stays -1, and any ring start becomes 0.
        firstPoint = Math.min(0, firstPoint); // revert to 0 if -1 otherwise leave unchanged

        // clear & create new array of region groups
        regionGroups = new RegionGroup[MPlot.LONGITUDE_RANGE / 20][MPlot.LATITUDE_RANGE / 20];

        if (MP != null && MP.view == 15) {
            recalculateFullRange();
        }
        return true;
    }

    @InternalUseOnly
    public synchronized void deletePoints(int indexFirst, int indexLast) {
        boolean updateRange = false;
        // Deleting all the points is handled by clear()
        if (indexFirst == 0 && indexLast == -1) {
            clear();
        } else {
            // Bounds checks for the indices
            if (indexFirst > numSpotsUsedInPointsArray) {
                warning("LayerT5.deletePoints indexFirst=" + indexFirst
                        + " larger than the number of points, skipping the deletetion of points.");

                return;
            }
            // -1 as the last index means through the last point; the out-of-range indexes below
            // are clamped with a warning.
            if (indexLast == -1) {
                indexLast = numSpotsUsedInPointsArray - 1;
            }
            if (indexLast < indexFirst) {
                warning("LayerT5.deletePoints indexLast:" + indexLast + " < indexFirst:" + indexFirst);
                return;
            }

            if (indexFirst < 0) {
                warning("LayerT5.deletePoints indexFirst=" + indexFirst + " < 0 setting value to 0");
                indexFirst = 0;
            }

            if (indexLast >= numSpotsUsedInPointsArray) {
                warning("LayerT5.deletePoints indexLast=" + indexLast
                        + " beyond point range, setting value to index of last point:" + (numSpotsUsedInPointsArray - 1));

                indexLast = numSpotsUsedInPointsArray - 1;
            }

            for (int index = indexFirst; index <= indexLast; index++) {
                if (points[index] != null) {
                    // Clear the selection if it is this point
                    if (select == index) {
                        setSelected(-1);
                    }

                    // In view 15, the ranges are recomputed once after the loop if any removed
                    // point defined a maximum.
                    updateRange = (MP != null && MP.view == 15 && (updateRange || isPointMaxRange(points[index])));
                    if (formRegionGroups) {
                        removePointFromRegion(points[index]);

                    }
                    points[index] = null;
                    pointsNulled.push(index);
                }
            }
        }
        if (updateRange) {
            recalculateFullRange();
        }
        refresh();
    }

    @InternalUseOnly
    public void copyPoint(int indexOrig, int indexForCopy) {
        // Copies go through toTable, so the copy is a separate Point3D. -1 appends, and a target
        // past the end appends at the next slot.
        if (indexOrig >= 0 && indexOrig < numSpotsUsedInPointsArray) {
            if (indexForCopy == -1) {
                addPoint(new Point3D(points[indexOrig].toTable(), this), true);
            } else {
                if (indexForCopy >= 0 && indexForCopy < numSpotsUsedInPointsArray) {
                    if (points[indexOrig] != null) {
                        points[indexForCopy] = new Point3D(points[indexOrig].toTable(), this);
                    } else {
                        points[indexForCopy] = null;
                    }
                } else if (indexForCopy >= numSpotsUsedInPointsArray) {
                    while (indexForCopy + 1 < numSpotsUsedInPointsArray) {
                        // make sure the array is contiguous thru index
                        addPoint(null, true);
                    }
                    addPoint(new Point3D(points[indexOrig].toTable(), this), true);
                    setSizeWithForceOpt(points.length, false);
                }
            }
        } else {
            // A bad source index throws MidasException with the valid range.
            throw new MidasException("LayerT5.copyPoint invalid index of original:" + indexOrig + " valid range 0 - "
                    + (numSpotsUsedInPointsArray - 1));
        }
    }

    /**
     * Get the percentage of points matching the visibility filter.
     *
     * @return percent matching visiblity filter
     */
    @InternalUseOnly
    public int getPercentMatchingFilter() {
        // Integer percent of used slots in the last filtered list: 25 of 200 gives 12.
        if (visibilityFilter != null && filteredPoints != null) {
            return (100 * filteredPoints.size()) / numSpotsUsedInPointsArray;
        }
        return 100;
    }

    private int addPoint(Point3D pnt) {
        // The process path reuses freed slots before appending.
        return addPoint(pnt, false);
    }

    /**
     * Add a point to the Layer. Returns the index it was stored at, or -1 if it was not stored.
     */
    private synchronized int addPoint(Point3D pnt, boolean addToEnd) {
        // Filter data is set before storage, so filters see it from the first draw.
        pnt.setFilterDataTable(addNameFD, addPosFD, addPospFD, addElpsFD, addConeFD, addTimeFD, addNoteFD,
                addMetaFD);

        if (pnt.time > newestTimeReceived) {
            newestTimeReceived = pnt.time;
        }

        int index = -1;

        boolean pointsIntialized = points != null && points.length != 0;
        boolean pointsFull = (pointsIntialized && numSpotsUsedInPointsArray == points.length);

        // The first point allocates the array at the layer size, at least 1. A firstPoint of -1
        // stays -1; otherwise the ring starts at 0.
        if (!pointsIntialized) {
            // init points array

            if (size < 1) {
                warning("LayerT5: Got size < 1");
                size = 1;
            }
            points = new Point3D[size]; // create new array
            numSpotsUsedInPointsArray = 1;
            index = 0;
            firstPoint = (firstPoint == -1 ? -1 : 0); // set start of "cycle" if needed
            pnt.indexInPointsObject = index;
            points[index] = pnt;

            if (needsTimeOrder) {
                timeSortOfPtIndicies = new LinkedList<Integer>();
                timeSortOfPtIndicies.add(index);
            }

            if (formRegionGroups) {
                addPointToRegion(pnt);
            }
            return index;
        }
        // Ring branch: a full array at the cap overwrites, and a non-full one appends. A full
        // array below the cap falls through to the growth branch.
        if (firstPoint != -1 && (!pointsFull || points.length >= maxPointsSize)) {
            // cycle mode at maximum size
            if (pointsFull) {
                // Freed slots are filled before anything is overwritten.
                if (pointsNulled.size() > 0) {
                    index = pointsNulled.pop();
                } else if (!needsTimeOrder) {
                    // Ring overwrite: the oldest slot is reused and the start moves on, so length
                    // 8 with firstPoint 7 moves it to 0.
                    removePointFromRegion(points[firstPoint]);
                    // overwrite the first point and move the start of the cycle
                    index = firstPoint;
                    if (select == index) { // force deselect for overwritten point
                        setSelected(-1);
                    }
                    firstPoint = (firstPoint + 1) % points.length;
                } else {
                    // only a point newer than the oldest point replaces it
                    if (!(pnt.time > points[timeSortOfPtIndicies.peekFirst()].time)) {
                        return -1;
                    }
                    index = removeOldestPoint();
                    if (select == index) { // force deselect for overwritten point
                        setSelected(-1);
                    }
                    pointsNulled.remove(Integer.valueOf(index));
                }
            } else {
                index = numSpotsUsedInPointsArray;
                numSpotsUsedInPointsArray++;
            }
        } else if (!addToEnd && pointsNulled.size() > 0) {
            index = pointsNulled.pop();
        } else {
            // Grows one step early, when the next append would fill the array. Length 8 with 7
            // used becomes 16, or min(maxPointsSize, 16) in ring mode.
            if (numSpotsUsedInPointsArray + 1 >= points.length) {
                // Double in size, limited to maxPointsSize in cycle mode
                int doubleSize = points.length * 2;
                int newLength =
                        (firstPoint == -1 ? doubleSize : Math.min(maxPointsSize, doubleSize));

                Point3D[] array = new Point3D[newLength];
                // Copy exisitng points into it
                System.arraycopy(points, 0, array, 0, points.length);
                points = array;
            }
            index = numSpotsUsedInPointsArray;
            numSpotsUsedInPointsArray++;
        }
        pnt.indexInPointsObject = index;
        points[index] = pnt;
        if (needsTimeOrder) {
            insertPointIdxInTimeArray(index);
        }

        // Lat/lon views do not widen the extents on each new point.
        if (MP != null && !MP.isLatLonView()) {
            updateRange(pnt);
        }

        if (formRegionGroups) {
            addPointToRegion(pnt);

        }
        return index;
    }

    private int removeOldestPoint() {
        // deletePoint pushes the slot onto pointsNulled; the caller removes it again.
        int idxRemoved = timeSortOfPtIndicies.removeFirst();
        deletePoint(idxRemoved);
        return idxRemoved;
    }

    private void insertPointIdxInTimeArray(int index) {
        // Keeps ascending time order. A middle insert goes after equal times (10, 20, 30 plus a
        // new 20 lands before 30); a time equal to the first goes to the front, one equal to the
        // last to the back.
        double pntTime = points[index].time;
        if (timeSortOfPtIndicies.size() > 1) {
            double timeFirst = points[timeSortOfPtIndicies.peekFirst()].time;
            double timeLast = points[timeSortOfPtIndicies.peekLast()].time;

            if (pntTime <= timeFirst) {
                timeSortOfPtIndicies.addFirst(index);
            } else if (pntTime >= timeLast) {
                timeSortOfPtIndicies.addLast(index);
            } else {
                ListIterator<Integer> iterUp = timeSortOfPtIndicies.listIterator();
                while (iterUp.hasNext()) {
                    if (pntTime < points[iterUp.next()].time) {
                        iterUp.previous();
                        break;
                    }
                }
                iterUp.add(index);
            }

        } else if (timeSortOfPtIndicies.size() == 1) {
            double timeFirst = points[timeSortOfPtIndicies.peekFirst()].time;
            if (pntTime < timeFirst) {
                timeSortOfPtIndicies.addFirst(index);
            } else {
                timeSortOfPtIndicies.addLast(index);
            }
        } else {
            timeSortOfPtIndicies.addFirst(index);
        }
    }

    @InternalUseOnly
    public int findInsertionIndex(int pointIdx, double timeOldest, double timeNewest) {
        double pntTime = points[pointIdx].time;

        // The test holds exactly when timeNewest > timeOldest. In that case the scan runs from the
        // newest end for the first older point; otherwise it runs from the oldest end for the
        // first newer point. Returns that slot, or -1.
        if ((pntTime - timeOldest) > (pntTime - timeNewest)) {
            Iterator<Integer> iterDown = timeSortOfPtIndicies.descendingIterator();
            while (iterDown.hasNext()) {
                int thisIndex = iterDown.next();
                double thisTime = points[thisIndex].time;
                if (pntTime > thisTime) {
                    return thisIndex;
                }
            }
        } else {
            ListIterator<Integer> iterUp = timeSortOfPtIndicies.listIterator();
            while (iterUp.hasNext()) {
                int thisIndex = iterUp.next();
                double thisTime = points[thisIndex].time;
                if (pntTime < thisTime) {
                    return thisIndex;
                }
            }
        }
        return -1; // no insertion point found
    }

    /**
     * Set the flags that determine how each point is drawn
     *
     * @param int - flag bits
     */
    public void setFlags(int value) {
        // Refreshes only on change.
        if (flags != value) {
            flags = value;
            refresh();
        }

    }

    /**
     * Set the flags that determine how each point is drawn
     *
     * @param String - flag bits
     */
    public void setFlags(String value) {
        setFlags(Parser.mask(flagsList, value, flags));
    }

    /**
     * Get the flags that determine how each point is drawn
     *
     * @return String - flag bits
     */
    public String getFlags() {
        return Parser.mask2s(flagsList, flags);
    }

    private void warn(String msg) {
        warning("LayerT5: " + msg);
    }

    private boolean showField(int flag) {
        // The default field of -1 has every bit set, so every field shows.
        return (field & flag) != 0;
    }

    /**
     * Configure Layer instance
     */
    @Override
    public void configure() {
        new GMenu(MP, // parent MPlot object
                "Layer.cfg", // name of menu resource or list of items
                "Rename,Delete,Enable,Scale,Line,Symbol,Surface,Feature,Color,Colors,ColorMap,Query,Effects,AutoSelect", 0, 0, this); // return message handler
    }

    @Override
    public int processMessage(Message msg) {
        // Menu chain: the AUTOSELECT entry opens the options, and each reply is stored (enable
        // mask, mode index, and range parsed from the prompt text).
        if (msg.name.equals("LAYER.CFG") && ((String)msg.data).equals("AUTOSELECT")) {
            // Display AutoSelect options
            new GMenu(MP, "AutoSelect.Options", "Enable,SelectionMode,SelectionRange", 0, 0, this);
        } else if (msg.name.equals("AUTOSELECT.OPTIONS")) {
            String text = (String)msg.data;
            if (text.equals("ENABLE")) {
                // Request Enable options
                new GMenu(MP, "AutoSelect.Enable", "Click,Motion,Drag", autoSelEnable,
                        1024, this);
            } else if (text.equals("SELECTIONMODE")) {
                // Request SelectionMode options
                new GMenu(MP, "AutoSelect.SelectionMode", "Pixel,GreatArc", autoSelMode, 0, this);
            } else if (text.equals("SELECTIONRANGE")) {
                // Request SelectionRange options
                new GPrompt(MP, "AutoSelect.SelectionRange", Double.toString(autoSelRange), 0, this);
            }
        } else if (msg.name.equals("AUTOSELECT.ENABLE")) {
            // Update AutoSelect enable
            autoSelEnable = msg.info;
        } else if (msg.name.equals("AUTOSELECT.SELECTIONMODE")) {
            // Update AutoSelect mode as array index
            autoSelMode = msg.info;
        } else if (msg.name.equals("AUTOSELECT.SELECTIONRANGE")) {
            // Update AutoSelect range
            autoSelRange = Convert.o2d(msg.data);
        } else {
            return super.processMessage(msg); // default code
        }
        return 1; // handled
    }

    /**
     * Configure auto select enable method
     *
     * @param enable
     */
    public void setAutoSelectEnable(String enable) {
        autoSelEnable = Parser.mask("Click,Motion,Drag", enable, autoSelEnable);
    }

    /**
     * @return The current auto select enable setting
     */
    public String getAutoSelectEnable() {
        return Parser.mask2s("Click,Motion,Drag", autoSelEnable);
    }

    /**
     * Configure auto select mode
     *
     * @param mode
     */
    public void setAutoSelectMode(String mode) {
        // An unknown name keeps the current mode.
        autoSelMode = Parser.find(selectionModes, mode, autoSelMode, 0, 1);
    }

    /**
     * @return The current auto select mode
     */

    public String getAutoSelectMode() {
        return Parser.get(selectionModes, autoSelMode);
    }

    /**
     * Configure default auto select range
     *
     * @param range
     */
    public void setAutoSelectRange(double range) {
        autoSelRange = range;
    }

    /**
     * @return The current default auto select range
     */

    public double getAutoSelectRange() {
        return autoSelRange;
    }

    public void setDataType(String dataType) {
        // Case-insensitive "xyz" prefix marks Cartesian data.
        if (dataType.toLowerCase().startsWith("xyz")) {
            isGeodeticData = false;
        } else {
            isGeodeticData = true;
        }
    }

    @InternalUseOnly
    public void setPopupLabels(String strTbl) {
        popupLabels = (strTbl == null || strTbl.isEmpty() ? new Table() : new Table(strTbl));
    }

    /**
     * Auto-select processing
     */
    @Override
    public void processMouseMessage(Message msg, int type) {
        if (!isVisible() || msg.data == "NULL") {
            return;
        }
        // Acts only for event types enabled in autoSelEnable.
        if ((autoSelEnable & type) != 0) // if type is enabled
        {
            // Alt+left click collects every point near the click; with Ctrl held, a popup also
            // opens for each one.
            if (GraphicsUtil.isAltLMB(msg)) {
                setSelected(-1); // unselect if currently selected

                if (activePopup) {
                    closeCurrentPopups();
                }

                // Check for items near the click
                getAllSelectedObjects(msg, pixelMaxDist);
                refresh();

                if (allSelected.isEmpty()) {
                    return;
                }

                if (GraphicsUtil.isCtrl(msg)) {
                    drawPopups();
                }

                sendAllSelectMessages();
                return;

            }

            // Position mode is used only when the data has no altitude extent; otherwise the pixel
            // distance to the mouse decides.
            if (autoSelMode != NEAREST_BY_PIXELS && maxAlt == 0 && minAlt == 0) {
                // select by position when the data has no altitude range
                Position pos = (Position)msg.data;
                selectNearest(autoSelMode, pos, autoSelRange); // distance<=range
            } else {
                // select by pixel distance to the mouse position

                if (!(msg.quals instanceof Table)) {
                    return;
                }
                Table quals = (Table)msg.quals;
                if (!(quals.get("ORIG_MSG_DATA") instanceof MouseEvent)) {
                    return;
                }

                MouseEvent me = (MouseEvent)quals.get("ORIG_MSG_DATA");
                Point point = me.getPoint();
                setSelected(getNearestPixelIndex(point.x, point.y, pixelMaxDist));
            }

            // Ctrl+left click opens the selected point's popup; drawPopup ignores -1.
            if (GraphicsUtil.isCtrlLMB(msg)) {
                drawPopup(getSelectedIndex());
            }
        }
    }

    /*
     * Collects all points near the click into the cached selection and returns the closest squared distance.
     */
    @Override
    public int findAllSelected(Message msg, int maxDistSquared) {

        // Clears the selection and fills the cache; returns HIDDEN_PIXEL_DIST when nothing was
        // found.
        if (activePopup) {
            closeCurrentPopups();
        }
        setSelected(-1);
        int closestDistSquared = getAllSelectedObjects(msg, maxDistSquared);

        if (allSelected.isEmpty()) {
            return HIDDEN_PIXEL_DIST;
        }
        return closestDistSquared;
    }

    /*
     * Confirms or drops the cached selection.
     */
    @Override
    public void confirmAllSelected(boolean areSelected, Message msg) {

        // Keeps or drops the cache filled by findAllSelected; when kept, popups open with Ctrl and
        // SELECT goes out for each entry.
        if (!areSelected) {
            allSelected.clear();
        } else {
            refresh();

            // Popup the message if Ctrl key is down:
            if (GraphicsUtil.isCtrl(msg)) {
                drawPopups();
            }

            // Send SELECT message
            sendAllSelectMessages();
        }
    }

    /*
     * Selects the next cached point; returns true if more remain.
     */
    @Override
    public boolean nextCachedSelected(boolean doPopup) {
        // Call only while the cache is non-empty, since ArrayList.remove(0) throws on an empty
        // list.
        int next = allSelected.remove(0);
        setSelected(next);

        if (doPopup) {
            drawPopup(next);
        }

        return !allSelected.isEmpty();
    }

    @Override
    @InternalUseOnly
    public void drawPopup(int index) {
        // Only one single-point popup exists at a time; popup tables use the key Time, not TIME.
        if (index < 0) {
            return;
        }

        if (activePopup) {
            closeCurrentPopups();
        }

        Table popTable = points[index].toPopupTable();
        if (!popMsgTime) {
            popTable.remove("Time");
        }

        htmlPopup = new PopUpHTML(popTable, MP, this);
        activePopup = true;
    }

    /*
     * Convenience method if an integer is encountered in an untyped or Object type, use only for pop.
     */
    void drawPopup(Object integer) {
        int index = (integer instanceof Integer ? ((Integer)integer).intValue() : -1);

        drawPopup(index);
    }

    /*
     * Opens a popup for each cached selection
     */
    void drawPopups() {
        // Opens one popup per cached slot, replacing any open popups.
        if (activePopup) {
            closeCurrentPopups();
        }
        if (allSelected.isEmpty()) {
            return;
        }
        for (int selection : allSelected) {
            Table popTable = points[selection].toPopupTable();

            if (!popMsgTime) {
                popTable.remove("Time");
            }
            multiSelPopups.add(new PopUpHTML(popTable, MP));
        }
        activePopup = true;
    }

    /*
     * Close open popup windows
     */
    @Override
    public void closeCurrentPopups() {
        // Closes both the single popup and every multi-selection popup.
        if (htmlPopup != null) {
            htmlPopup.close();
        }
        if (!multiSelPopups.isEmpty()) {
            for (PopUpHTML popup : multiSelPopups) {
                popup.close();
            }
            multiSelPopups.clear();

        }
        activePopup = false;
    }

    @Override
    public void popupNotActive() {
        activePopup = false;
    }

    private void recalculateFullRange() {
        // Rebuilds the per-point ranges from 0 over every non-null slot, so unlike updateRange it
        // can shrink them.
        zRange = 0;
        yRange = 0;
        xRange = 0;
        for (int i = 0; i < points.length; i++) {
            Point3D pnt = points[i];
            if (pnt != null) {
                xRange = (pnt.xRangeMax > xRange ? pnt.xRangeMax : xRange);
                yRange = (pnt.yRangeMax > yRange ? pnt.yRangeMax : yRange);
                zRange = (pnt.zRangeMax > zRange ? pnt.zRangeMax : zRange);
            }
        }
    }

    private boolean isPointMaxRange(Point3D pnt) {
        // True if the point defines one of the current maxima, so removing it may shrink the
        // ranges.
        if (pnt == null) {
            return false;
        }
        return (Math.abs(pnt.xRangeMax) == xRange
                || Math.abs(pnt.yRangeMax) == yRange
                || Math.abs(pnt.zRangeMax) == zRange);
    }

    @Override
    public void findFullRange() {
        findFullRange(pf);
    }

    /*
     * The full range is the current layer range.
     */
    @Override
    public void findFullRange(PlotFile pf) {
        // The full range is simply the current x1..z2.
        fx1 = x1;
        fx2 = x2;
        fy1 = y1;
        fy2 = y2;
        fz1 = z1;
        fz2 = z2;
    }

    @InternalUseOnly("Used by LayerT5Test")
    public int getPointsNulledSize() {
        return pointsNulled.size();
    }

    @InternalUseOnly("Used by LayerT5Test")
    public int getPointsSize() {
        return numSpotsUsedInPointsArray;
    }

    @InternalUseOnly
    public int getPointsLength() {
        return points.length;
    }

    @InternalUseOnly("Used by LayerT5Test")
    public int peekAtNextNulledIndex() {
        // Stack.peek throws EmptyStackException when no slot is free.
        return pointsNulled.peek();
    }

    public static Layer getLayer() {
        return new LayerT5();
    }

    // used in Layer.configSet() when creating ListFile from Config

    public void setX(String x) {
    }

    public void setY(String y) {
    }

    public void setZ(String z) {
    }

    public void setTimeLF(String time) {
    }

    @InternalUseOnly
    public void setMetaPos(String metadata) {
    }

    @InternalUseOnly
    public void setMetadataFields(String metadataFields) {
    }

    public void setMetadataFieldNames(String[] metadataFieldNames) {
        // Takes effect at the next setFile.
        this.metadataFieldNames = metadataFieldNames;
    }

    public static void addMetadataExcludedField(String field) {
        // The set is static, so the change applies to every layer.
        metaExcludedComponents.add(field);
    }

    public static void removeMetadataExcludedField(String field) {
        metaExcludedComponents.remove(field);
    }

    @InternalUseOnly
    public void setFilterDataFields(String filterDataFields) {
    }

    public void setHighlightTotalMessages(boolean sendHighlightTotalMessages) {
        this.sendHighlightTotalMessages = sendHighlightTotalMessages;
    }

    public void setHighlightTotalMessages(String sendHighlightTotalMessages) {
        // Any string starting with "t" enables the messages.
        setHighlightTotalMessages(sendHighlightTotalMessages.toLowerCase().startsWith("t"));
    }

    // sends select/deselect messages for the selected point when the layer is shown or hidden
    @Override
    public void setEnable(int value) {
        boolean layerHidden = ((value & 1) == 0);

        // Hiding drops a multi-selection, with DESELECT messages, and closes the popups.
        if (layerHidden) {
            // were there popup windows for multiselect?
            if (!allSelected.isEmpty()) {
                sendAllDeselectMessages();
                allSelected.clear();
                closeCurrentPopups();
            }
        }

        // only enter block if we are changing show/hide states
        if (((enable & 1) == 0) != layerHidden) {
            if (select != -1 && !selectedSinglePtHidden) {
                if (activePopup) {
                    if (layerHidden) {
                        closeCurrentPopups();
                        activePopup = true;
                    } else {
                        drawPopup(getSelectedIndex());
                    }
                }

                if (sendSelectMessages) {
                    if (mwMsgHandler == null) {
                        mwMsgHandler = ((plot)MP.mh).getMessageHandler();
                    }

                    if (mwMsgHandler != null) {
                        String msgName = (layerHidden ? "DESELECT" : "SELECT");

                        mwMsgHandler.processMessage(new Message(msgName, 0, getSelected(), mwMsgHandler, MP.mh));
                    }
                }
            }
            clearVisibleHighlightTotals();
        }

        // super runs last, so enable still holds the old state during the comparison above.
        super.setEnable(value);
    }

    private void clearVisibleHighlightTotals() {
        // Zeroes each setting's visible counts and sends HIGHLIGHT_VISIBLE_TOTAL 0 for those that
        // were nonzero.
        for (String key : highlightSettingMap.keySet()) {
            HighlightSetting highlightSetting = highlightSettingMap.get(key);
            int visibleTotal = highlightSetting.getNumVisibleHighlighted();

            highlightSetting.setNumVisibleHighlighted(0);
            highlightSetting.clearRunningVisibleTotal();

            boolean visibleTotalUpdated = (visibleTotal != 0);
            if (sendHighlightTotalMessages && visibleTotalUpdated) {

                if (mwMsgHandler == null) {
                    mwMsgHandler = ((plot)MP.mh).getMessageHandler();
                }

                if (mwMsgHandler != null) {
                    if (visibleTotalUpdated) {
                        mwMsgHandler.processMessage(
                                new Message("HIGHLIGHT_VISIBLE_TOTAL", 0, key, mwMsgHandler, MP.mh));
                    }
                }
            }
        }
    }

    private char[] buildFormatsArray() {
        // Called from field initializers, which run before the constructor body.
        char[] arr = new char[8];
        Arrays.fill(arr, ' ');
        return arr;
    }

    private int[] buildFlagBytePosArray() {
        int[] arr = new int[8];
        Arrays.fill(arr, -1);
        return arr;
    }

    boolean isGeodeticData() {
        return isGeodeticData;
    }

    @Override
    public void clearNeedRefresh() {
        super.clearNeedRefresh();
        // The visible count restarts whenever the refresh flag is cleared.
        numVisiblePoints = 0;
    }

    int getAutoSelEnable() {
        return autoSelEnable;
    }

    @Override
    public void close() {
        // Deselects first, so DESELECT goes out before the layer closes.
        setSelected(-1);
        super.close();
    }

    @Override
    public void setColor(String value) {
        super.setColor(value);
        // With autoAdjustLineColor, the last colormap entry follows the new line color.
        if (autoAdjustLineColor && colors != null && colors.length > 1) {
            colors[colors.length - 1] = line.getColor();
        }
    }

    @Override
    public void setColor(int value) {
        super.setColor(value);
        if (autoAdjustLineColor && colors != null && colors.length > 1) {
            colors[colors.length - 1] = line.getColor();
        }
    }

    @Override
    public void setColor(Color value) {
        super.setColor(value);
        if (autoAdjustLineColor && colors != null && colors.length > 1) {
            colors[colors.length - 1] = line.getColor();
        }
    }

    public static void setAutoAdjustLineColor(boolean matchColormap) {
        autoAdjustLineColor = matchColormap;
    }

    public static boolean getAutoAdjustLineColor() {
        return autoAdjustLineColor;
    }

    @Override
    public void setColors(String value) {
        // Colors and color map are the same setting here.
        setColorMap(value);
    }

    @Override
    public void setColorMap(String value) {
        // With autoAdjustLineColor, the line takes the last entry of the new map.
        super.setColorMap(value);
        if (autoAdjustLineColor && colors != null && colors.length > 1) {
            line.setColor(colors[colors.length - 1]);
        }

    }

    @Override
    public void setColorMap(int value) {
        setColorMap(value, -1);
    }

    @Override
    public void setColorMap(int value, int ncolors) {
        super.setColorMap(value, ncolors);
        if (autoAdjustLineColor && colors != null && colors.length > 1) {
            line.setColor(colors[colors.length - 1]);
        }
    }

    @Override
    public void setColorMap(Color colors[]) {
        super.setColorMap(colors);
        if (autoAdjustLineColor && colors != null && colors.length > 1) {
            line.setColor(colors[colors.length - 1]);
        }
    }

    public void setTimeWindow(double timeOldest, int mode) {
        // Opens an oldest-only window; afterwards oldestTimeVisible is also set directly from
        // timeOldest.
        setTimeWindow(timeOldest, -1, mode);
        oldestTimeVisible = (timeOldest < 0 ? -1 : timeOldest);
    }

    public void setTimeWindow(double timeOldest, double timeNewest, int mode) {

        // Mode dispatch: 0 turns the window off, 2 and 3 are relative, and 1 is fixed.
        if (mode == WINDOW_OFF) {
            turnOffTimeWindow();
        } else if ((mode & WINDOW_RELATIVE) != 0) {
            setRelativeTimeWindow(timeOldest, timeNewest, mode);
        } else {
            setFixedTimeWindow(timeOldest, timeNewest);
        }
    }

    public void turnOffTimeWindow() {
        relativeTimeWindow = false;
        activeTimeWindow = false;
        newestTimeVisible = -1;
        oldestTimeVisible = -1;
        oldestTimeVisible = -1;
        relativeOldestTimeVisible = -1;
        // Refresh is skipped for pipe data files.
        if (df == null || !df.isPipe()) {
            refresh();
        }
    }

    private void setFixedTimeWindow(double timeOldest, double timeNewest) {
        // Negative values disable a side, and newest is raised to at least oldest: 100 and 50 give
        // 100 to 100. Both sides disabled turns the window off.
        oldestTimeVisible = (timeOldest < 0 ? -1 : timeOldest);
        newestTimeVisible = (timeNewest < 0 ? -1 : Math.max(timeNewest, timeOldest));

        relativeNewestTimeVisible = -1;
        relativeOldestTimeVisible = -1;
        activeTimeWindow = !(oldestTimeVisible == -1 && newestTimeVisible == -1);
        relativeTimeWindow = false;
        if (df == null || !df.isPipe()) {
            refresh();
        }
    }

    private void setRelativeTimeWindow(double relativeTimeOldest, double relativeTimeNewest, int mode) {
        // Same clamping as the fixed window, applied to offsets; draw turns them into absolute
        // bounds.
        relativeOldestTimeVisible = (relativeTimeOldest < 0 ? -1 : relativeTimeOldest);
        relativeNewestTimeVisible =
                (relativeTimeNewest < 0 ? -1 : Math.max(relativeTimeNewest, relativeTimeOldest));

        if (relativeOldestTimeVisible == -1) {
            oldestTimeVisible = -1;
        }
        if (relativeNewestTimeVisible == -1) {
            newestTimeVisible = -1;
        }
        activeTimeWindow = !(relativeOldestTimeVisible == -1 && relativeNewestTimeVisible == -1);
        relativeTimeWindow = true;
        relativeMode = mode;
        if (df == null || !df.isPipe()) {
            refresh();
        }
    }

    public void setNeedsTimeOrder(boolean inOrder) {
        this.needsTimeOrder = inOrder;
    }

    public void setNeedsTimeOrder(String inOrder) {
        // Anything not starting with "f" enables it. Set this before the first point is added: the
        // order list is created only when the array is first allocated or cleared.
        setNeedsTimeOrder(!(inOrder.toLowerCase().startsWith("f")));
    }

    public void setTimeOrder(String inOrder) {
        setNeedsTimeOrder(inOrder);
    }

    public double getLatestPointTime() {
        // Without a time-order list, the largest time ever received is used.
        if (timeSortOfPtIndicies == null || timeSortOfPtIndicies.isEmpty()) {
            return newestTimeReceived;
        }
        return points[timeSortOfPtIndicies.peekLast()].time;
    }

    public void setColorFade(boolean doColorFade) {
        this.colorFade = doColorFade;
    }

    public void setColorFadeFactor(int fadeFactor) {
        this.colorFadeFactor = fadeFactor;
    }

    public void setFadeColor(Color fadeColor) {
        this.fadeColorR = fadeColor.getRed();
        this.fadeColorG = fadeColor.getGreen();
        this.fadeColorB = fadeColor.getBlue();
    }

    public void setFadeColor(Object fadeColor) {
        // The current fade color is passed as the fallback for MidasColor.getColor.
        setFadeColor(MidasColor.getColor(fadeColor, new Color(this.fadeColorR, this.fadeColorG, this.fadeColorB)));
    }

    public void setVisibilityFilter(Map<String, PredicateType> visibilityFilter) {
        // The map is kept by reference.
        this.visibilityFilter = visibilityFilter;
        refresh();
    }

    public void nullVisibilityFilter() {
        setVisibilityFilter(null);
    }

    public void setIgnoreRange(boolean ignoreRange) {
        this.ignoreRange = ignoreRange;
    }

    public void setLineThinByZoom(int lineThinByZoom) {
        this.lineThinByZoom = lineThinByZoom;
    }

    private void addPointToRegion(Point3D pnt) {
        if (pnt == null) {
            return;
        }

        // The cell comes from lon/lat. The point stores its cell and its position within it, so
        // removePointFromRegion can find it.
        int indexX = RegionGroup.getXIndex(pnt.getPosLon());
        int indexY = RegionGroup.getYIndex(pnt.getPosLat());

        if (regionGroups[indexX][indexY] == null) {
            regionGroups[indexX][indexY] = new RegionGroup(indexX, indexY, this);
        }
        pnt.indexInRegion = regionGroups[indexX][indexY].addPoint(pnt);
        pnt.xIndexInRegionsArray = indexX;
        pnt.yIndexInRegionsArray = indexY;
    }

    private void removePointFromRegion(Point3D pnt) {
        if (pnt == null) {
            return;
        }
        final int xIdx = pnt.xIndexInRegionsArray;
        final int yIdx = pnt.yIndexInRegionsArray;
        // Cell indexes of -1 mean the point was never filed.
        if (xIdx == -1 || yIdx == -1) {
            return;
        }
        regionGroups[xIdx][yIdx].removePoint(pnt);
    }

    public boolean isShowClusters() {
        return showClusters;
    }

    public void setShowClusters(boolean showClusters) {
        // Clusters need the region grid, so it is filled first.
        if (showClusters && !formRegionGroups) {
            setFormRegions(true);
        }
        this.showClusters = showClusters;
        refresh();
    }

    public void setFormRegions(boolean formRegion) {
        // Enabling files the existing points (null entries are skipped); disabling replaces the
        // grid with an empty one.
        if (formRegionGroups != formRegion) {
            this.formRegionGroups = formRegion;
            if (formRegion) {
                if (points == null) {
                    return;
                }

                for (Point3D thisPoint : points) {
                    addPointToRegion(thisPoint);
                }
            } else {
                // clear & create new array of region groups
                regionGroups = new RegionGroup[MPlot.LONGITUDE_RANGE / 20][MPlot.LATITUDE_RANGE / 20];
            }
        }
    }

    public void setMinimumClusterSize(int minimumClusterSize) {

        this.minimumClusterSize = minimumClusterSize;
    }

    RegionGroup[][] getRegionGroups() {
        return regionGroups;
    }

    /*
     * A highlight filter and color, with counts of the points it highlights.
     */
    private static class HighlightSetting {
        private Map<String, PredicateType> highlightFilter;
        private Color highlightColor;
        /**
         * The num fields hold the counts of the last completed draw. The running fields count
         * during a draw, and updateHighlightCountStatus moves them over.
         */
        private int numHighlighted = 0;
        private int numVisibleHighlighted = 0;
        private int runningTotalHighlighted = 0;
        private int runningVisibleTotalHighlighted = 0;

        private HighlightSetting(Map<String, PredicateType> highlightFilter, String highlightColor) {
            // String colors are resolved through MidasColor.getColor.
            this(highlightFilter, MidasColor.getColor(highlightColor));
        }

        private HighlightSetting(Map<String, PredicateType> highlightFilter, String highlightColor,
                boolean colorFade) {
            this(highlightFilter, MidasColor.getColor(highlightColor));
        }

        private HighlightSetting(Map<String, PredicateType> highlightFilter, Color highlightColor) {
            this.highlightFilter = highlightFilter;
            this.highlightColor = highlightColor;
        }

        private HighlightSetting(Map<String, PredicateType> highlightFilter, Color highlightColor,
                boolean colorFade) {
            this(highlightFilter, highlightColor);
        }

        private Map<String, PredicateType> getHighlightFilter() {
            return highlightFilter;
        }

        private Color getHighlightColor() {
            return highlightColor;
        }

        private void incrementRunningTotal() {
            this.runningTotalHighlighted++;
        }

        private void clearRunningTotal() {
            this.runningTotalHighlighted = 0;
        }

        private int getRunningTotal() {
            return runningTotalHighlighted;
        }

        private void setNumHighlighted(int numHighlighted) {
            this.numHighlighted = numHighlighted;
        }

        private int getNumHighlighted() {
            return numHighlighted;
        }

        private void incrementRunningVisibleTotal() {
            this.runningVisibleTotalHighlighted++;
        }

        private void clearRunningVisibleTotal() {
            this.runningVisibleTotalHighlighted = 0;
        }

        private int getRunningVisibleTotal() {
            return runningVisibleTotalHighlighted;
        }

        private void setNumVisibleHighlighted(int numVisibleHighlighted) {
            this.numVisibleHighlighted = numVisibleHighlighted;
        }

        private int getNumVisibleHighlighted() {
            return numVisibleHighlighted;
        }
    }
}
