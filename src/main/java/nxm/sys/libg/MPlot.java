package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;
import java.text.DecimalFormat;
import java.util.ArrayList;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Format;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.MFormat;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Transform;

/**
 * 
 * Low-level data plot windows are based on the MPlot class which implements base 'Spectra' plot functionality as well as global window methods and the MessageHandler methods to pass and handle messages from the parent 'Application' window or a 'MenuBar' button or toggle.
 *
 */
public class MPlot extends MWindow implements
    MessageHandler, DataTypes, Constants, Chainable, ImageObserver,
    MouseWheelListener {

    /**
     * 0 matches no V_ constant, since those start at 1; the same holds for mode and the M_
     * constants.
     */
    @InternalUseOnly("since 3.3.1")
    public int view = 0;     // Current Axes View (YX,iYX,YiX,iYiX, etc.)
    private int axis = 0;
    @InternalUseOnly("since 3.3.1")
    public int mode  = 0;   // M_MAG,M_PHASE,M_REAL,M_IMAG,M_RNI,M_RVI,M_10LOG,M_20LOG
    @InternalUseOnly("since 3.3.1")
    public int scale = 0;
    private int readout = 0;        // READOUT options
    private int readoutExt = 0; // "Extended" readout info - features, WMS level, etc.
    
    /**
     * These are distinct bits, so the main and extended readouts can be flagged at the same time.
     */
    private int READOUT_OPTION_MAIN = 1, READOUT_OPTION_EXT = 1 << 1;
    private double readoutExtTime = 0;
    
	@Deprecated
    public int options = O_DEFAULT; // Optional graphical features (auto 2D, dragRects, dbuffer,...)
    @Deprecated
    public int viewLast;            // Undo view history variable
    @InternalUseOnly("since 3.3.1")
    public int modeLast;            // Undo mode history variable
    @InternalUseOnly("since 3.3.1")
    public int tw, th;              // Window width and height in pixels
    private int ta;

	public int ix1, ix2, ix21; 	// X  Label, axes and zoom variables
	public int iy1, iy2, iy21; 	// Y
	public int iz1, iz2; 	// Z
	private int iz21;
	private int ndx,
				ndy,
				ndz;

	private double rx,				// Pixel resolutions
				   ry,
				   rz;
	public double rx1, rx2,
				   ry1, ry2,
				   rz1, rz2,
		mxx, myy, 				// m = lengths (pixels)
				   		  mxb, myb;
	private double mzz, mzb, 		
				   		  brx, bry, 		// Bar width, height
				   		  brxd, bryd;
	public double orx1, orx2,     // Overall maximum zoom values
				   		  ory1, ory2,
				   		  orz1, orz2;
	@Deprecated
	public double frx1, frx2,     // 'Forced' zoom limits
				   		  fry1, fry2,
				   		  frz1, frz2;  

	private double minRange = 50d, maxRange = 100d, time;
	
	public static int 
		DATE_FORMAT_SIMPLEDATEFORMAT = 97,
		DATE_FORMAT_AUTO = 98,
		DATE_FORMAT_DEFAULT = 99;
	private int 
		dateFormat = DATE_FORMAT_DEFAULT; // Legacy EX-style timecode format control
	private MFormat
		dateMFormat;

	@InternalUseOnly
    public Graphics gc; // Handle to graphics context
	
	private static final float 
		DEF_ZOOM_PERCENTAGE = 0.5f;
	private float 
		zoomAdjust = 0.1f,
		zoomMult = 5f;		       // Zoom multiplication value
	private boolean 
		dblClickZoom = false, // Option for zooming on double click instead of drag
		mouseWheelZoom = false;
	private float
		zoomPercent = DEF_ZOOM_PERCENTAGE;
	private boolean
		zoomKeep = false;
	private Table
		keyMap;
	
	private int
		clickCount = 0;
	private boolean
		zoomed = false;
	/**
	 * The volatile modifier makes each single read and write visible across threads, but an
	 * increment is a read followed by a write and is not atomic.
	 */
	public volatile int
		popupCount = 0;
	
	@InternalUseOnly
	public Table
		outerLimits,
		viewLimits;

	private boolean
		axisIndex = false;

    private boolean
    	allowDragAndDrop = false;
    private StringDropTarget
    	stringDropTarget = null;

	private int maxcmp = 128;          // maximum comps in a graph
	private double[] 
       bvp = new double[3],
	   nvp = new double[3];


	private DecimalFormat nf = new DecimalFormat("###0.###");
	private Format
		xnf = new Format("###0.###"),
		ynf = new Format("###0.###");

	private int userView = 0;
	private int xMult = 0, yMult = 0;
	private int precision = 3;        // numerals of precision for readout
	private Position mp = new Position(); // mouse position
	private Position mt = new Position(); // translated mouse position 
	private Position mm;      		// Mouse marked position 
	private double xOff = 0, yOff = 0;
	private double[] edata, cdata;
	private Transform	et, ctp, ctq;
	private int ediv=60;

	private int crossX, crossY; 
	private int scroll, isx, isxd, isxy, 
	 isy, isyd, isyx;
	private boolean isLowHScroll = false, isHighHScroll = false,
	isLowVScroll = false, isHighVScroll = false;

	private Line lastLine;
	private Color lastColor;
	private LayerGrid layerGrid;
	private Layer baseLayer;
	private GLegend legend;
	private String userCursor = null;
	private boolean showDeltas;
	private boolean cutsOnPipedLayer2D = false;
	float[][] archivedFrames = null;
	int archivedFramesWriteIdx = 0;
	int scaleAvg = 8;
	static final int MAX_NOAVERAGE_AUTOL = 256;
	
    @InternalUseOnly("since 3.5.1")
	public KeyVector
		layers;
    @InternalUseOnly("since 3.5.1")
    public KeyVector
    	features;
    @InternalUseOnly("since 3.5.1")
    public View
    	viewer,
    	view2D;
    @InternalUseOnly("since 3.5.1")
    public View3D view3D;
	@InternalUseOnly("since 3.5.1")
    public ViewGeo
		viewGeo; // internal view management for maps
	@InternalUseOnly("since 3.5.1")
    public ViewPolar viewPolar;
	@InternalUseOnly("since 3.5.1")
    public ViewMercader viewMerc;

	@InternalUseOnly("since 3.5.1")
    public boolean xvy; // Flag to control X/Y orientation in panning, etc. Internal use only.
    @InternalUseOnly("since 3.5.1")
	public boolean is2D;
    @InternalUseOnly("since 3.5.1")
	public boolean cancel;
	private boolean needRefresh;

	private boolean refreshing;
    
    public static final String
    	holdRefreshList = "Features,Layers,Canvas";

    /**
     * Bit order matches holdRefreshList: Features is bit 0, Layers is bit 1 and Canvas is bit 2.
     * These flags combine with | in holdRefresh.
     */
    public static final int 
    	HOLD_FEATURE_REFRESHES = 1 << 0,
    	HOLD_LAYER_REFRESHES = 1 << 1,
    	HOLD_CANVAS_REFRESHES = 1 << 2;
    int holdRefresh = 0;
    
    /**
     * This is static, so one setting is shared by every MPlot.
     */
    static boolean mapRefreshShouldClear = true;
	
	public Pix pix = new Pix (4096,0); // Store of pixel map for pixel shape plotting
	public Pix tpix = new Pix (4,1);
	
	private boolean isSwing = Theme.getOption(4);
	private int zmode = 0; // Zoom mode
	private boolean resizing;
	private int xUnitsID = 0; 
	private int yUnitsID = 0;
	@SuppressWarnings("unused")
	private int zUnitsID = 0;
	private boolean unitsInit = false; 
	private MBox oarbox = new MBox();
	private boolean useBS;
	private boolean useNBS;
	private boolean useDB;
	private int refreshMode;
	private String plotInfo;
	/**
	 * "###0.###" keeps at most three fraction digits and drops trailing zeros, so 3.14159 prints
	 * "3.142" and 2.0 prints "2". The six-place form prints 3.14159 unchanged.
	 */
	private static final String 
	   READOUT_FORMAT_3PLACES = "###0.###",
	   READOUT_FORMAT_6PLACES = "###0.######", 
	   READOUT_FORMAT_DEFAULT = READOUT_FORMAT_3PLACES;
	
	private final double 
			DEF_MIN_BOUNDS = 0.0,
			DEF_MAX_BOUNDS = 1.0;
	
	public final static int 
		CH_UNDRAW = -1, 
		CH_DRAW = 1, 
		CH_REDRAW = 0;
	private boolean drawnCH = false, needsDrawCH = false;
	private double axisBuffer = 1e-12; // padding that allows data point to be drawn if it equals an axis
		
	
	/*
	 * Mark - Initial values, options, drawing objects and associated qualities
	 */
	
	/**
	 * <p>Init values field describes what initialization values you intend to control (see I_<i>VALUE</i> ).</p> 
	 *<p>Ex.				plot4d.initValues = I_AXIS | I_MODE;</p>
	 *
	 */
	
	@InternalUseOnly("since 3.3.1")
	public int initValues = 0;
	/**
	 * Each value is a distinct power of two, so several can be combined in initValues with |.
	 */
	public final static int
		I_AXIS = 1,
		I_VIEW = 2,
		I_MODE = 4,
		I_SCALE = 8,
		I_TIME = 16,
		I_READOUT = 32;
	/**
	 * <p>Option bit mask values described in the 'optionsList'.  Options start with a bstore bit (1), axis bit (2) and continue counting in powers of 2</p>
	 *<p>Ex.				plot4d.options = MPlot.O_ALL;</p>
	 *
	 */		
	public static final String optionsList =
		"BStore,Axes,Mark,Contrast,CrossHairs,XCut,YCut,ZCut,StillZoom,BlockZoom,Pager,All,Auto2D,DBuffer,NearInt,DragZoom,LimitBounds";
	/**
	 * Bit N matches the (N+1)th name in optionsList, from BStore at bit 0 to LimitBounds at bit
	 * 16. O_DEFAULT (0) turns every option off.
	 */
	public final static int
		O_BSTORE = 		1 << 0,
		O_AXES = 		1 << 1,
		O_MARK = 		1 << 2,
		O_CONTRAST = 	1 << 3,
		O_CROSS = 		1 << 4,
		O_XCUT = 		1 << 5,
		O_YCUT =	 	1 << 6,
		O_ZCUT = 		1 << 7,
		O_STILL = 		1 << 8,
		O_BLOCK = 		1 << 9,
		O_PAGER = 		1 << 10,
		O_ALL = 		1 << 11,
		O_AUTO2D = 		1 << 12,
		O_DBUFFER = 	1 << 13,
		O_NEARINT = 	1 << 14,
		O_DRAGZOOM =  	1 << 15,
		O_LIMITBOUNDS = 1 << 16,
		O_DEFAULT = 	0;
	
	/**
	 * <p>View constants describe the view options for the plot, as named in 'viewList'.</p>
	 *
	 */
	public final static String 
	   viewList = 			"YX,iYX,YiX,iYiX,XY,iXY,XiY,iXiY,XYZ,Polar,LatLon,Mercator,Geodetic,LatLonContinuous,3DGraph";
	/**
	 * Values 1 to 15 follow the order of viewList.
	 */
	public final static int
		V_YX = 				1,
		V_IYX = 			2,
		V_YIX = 			3,
		V_IYIX = 			4,
		V_XY = 				5,
		V_IXY = 			6,
		V_XIY = 			7,
		V_IXIY = 			8,
		V_XYZ = 			9,
		V_POLAR =			10,
		V_LATLON = 			11,
		V_MERCATOR =		12,
		V_GEODETIC =		13,
		V_LATLONCONTINUOUS =14,
		V_3DGRAPH = 		15;
	
	public final static String 
	   modeList = 				"Mag,Phase,Real,Imag,RnI,RvI,10Log,20Log,X,Y,Z";
	/**
	 * Values 1 to 11 follow the order of modeList.
	 */
	public final static int
		M_MAG = 				1,
		M_PHASE = 				2,
		M_REAL = 				3,
		M_IMAG = 				4,
		M_RNI = 				5,
		M_RVI = 				6,
		M_10LOG = 				7,
		M_20LOG = 				8,
		M_VX =  			    9,	// vector x component 
		M_VY =  			    10,	// vector y component 
		M_VZ =  			    11;	// vector z component 

    public static final String drangeunitsList =
   	   "M,KM,NMI";
	@Deprecated
	public static final String dRangeUnitsList = 
	   	"M,KM,NMI"; // Range units in Range Rate readout
	/**
	 * Values 1 to 3 follow the order of drangeunitsList.
	 */
	public static final int
		U_METERS = 				1,
        U_KILOMETERS = 			2,
		U_NAUTICAL_MILES = 		3;
	public static final int DEF_DRANGE_UNITS = U_METERS;
	@Deprecated
	public int dRangeUnits = DEF_DRANGE_UNITS;
	
	
	/**
	 * <p>The readout bit mask controls what information will be added to the current readout when hovering over the display.</p> 
	 *
	 * <ul>
	 * <li> R_SHOW		-  Show readout values
	 * <li> R_ONSTATUS  -	Show positions in the StatusPane
	 * <li> R_ONAXIS	-  Show positions on axes
	 * <li> R_ONTITLE	-  Show positions on Title
	 * <li> R_X			-  Include the X position in the readout
	 * <li> R_DX		-  Include the dX values in the readout 
	 * <li> R_XINV		-  Add the 1/X Value to the readout 
	 * <li> R_IX		-  Add the IX index
	 * <li> R_Y			-  Include the Y position in the readout
	 * <li> R_DY		-  Include the dY values in the readout
	 * <li> R_DYDX		-  Show the dY/dX value in the readout
	 * <li> R_IY		-  Add the IY index
	 * <li> R_Z			-  Add the Z position to the readout
	 * <li> R_DZ		-  Add the dZ values to the readout
	 * <li> R_DZDX 		-  Add the dZ/dX value to the readout
	 * <li> R_IZ  		-  Add the IZ index
	 * <li> R_T 		-  Add the T value to the readout
	 * <li> R_DT 		-  Add the dT value to the readout
	 * <li> R_TINV		-  Add the 1/T Value to the readout
	 * <li> R_FREQ		-  Add the 1/dT values
	 * <li> R_DR  		-  Add the dRange value
	 * <li> R_EP 		-  Extend Precision of the readout
	 * <li> R_INDEX 	-  Add Index values to the readout
	 * <li> R_DMS 		-  Degrees/minutes/seconds for lon/lat
	 * <li> R_UNITS 	-  Adds units readout
	 * <li> R_VIEW 		-  Adds view name
	 * <li> R_DATESTRING	-  Use date string for readout
	 * <li> R_SCIENTIFIC	-  Show readout data in scientific notation
	 * <li> R_AZIMUTH 	-  Show azimuth information if appropriate
	 * <li> R_ALWAYSDELTAS	-  Allow delta pickoff
	 * </ul>
	 *
	 */
	
	public static final String 
	   readoutList = 				"Show,onStatus,onAxis,onTitle,X,dX,1/X,iX,Y,dY,dY/dX,iY,Z,dZ,dZ/dX,iZ,T,dT,1/T,1/dT,dRange,ExtPrec,Index,DMS,Units,View,DateString,Scientific,Azimuth,AlwaysDeltas,dRangeUnits>";
	public static final String 
	   readoutListExt = 			"Show,Features,Points,WMS_level,RF";
	public static final String 
	   shortReadoutListExt = 		"Show,Features";
	/**
	 * Bit N matches the (N+1)th name in readoutList, from Show at bit 0 to AlwaysDeltas at bit 29;
	 * the trailing dRangeUnits entry has no R_ bit. R_DEFAULT 0x0E10033B sets Show, onStatus,
	 * onTitle, X, dX, Y, dY, dRange, View, DateString and Scientific.
	 */
	public final static int
		R_SHOW = 					1 << 0,
		R_ONSTATUS = 				1 << 1,
		R_ONAXIS = 					1 << 2,
		R_ONTITLE = 				1 << 3,

		R_X = 						1 << 4,
		R_DX = 						1 << 5,
		R_XINV =					1 << 6,
		R_IX =  					1 << 7,

		R_Y =						1 << 8,
		R_DY = 						1 << 9,
		R_DYDX =  					1 << 10,
		R_IY =  					1 << 11,

		R_Z =						1 << 12,
		R_DZ = 						1 << 13,
		R_DZDX =  					1 << 14,
		R_IZ =  					1 << 15,
		
		R_T = 	 					1 << 16,
		R_DT = 	  					1 << 17,
		R_TINV =  					1 << 18,
        R_FREQ = 					1 << 19,
        
        R_DR = 						1 << 20,
        
        R_EP =  					1 << 21,   // extended readout precision
        R_INDEX = 					1 << 22,   // readout index values
		R_DMS = 					1 << 23,   // degrees min sec for long/lat
		R_UNITS = 					1 << 24,
		
		R_VIEW = 					1 << 25,   // Include View name in the readout string.
		R_DATESTRING = 				1 << 26,   // Use date string for plot readout
		R_SCIENTIFIC =				1 << 27,   // Use scientific notation for readout data
		R_AZIMUTH =					1 << 28,   // Show Azimuth on x/y plot readouts
		
		R_ALWAYSDELTAS =			1 << 29,   // Allow delta pickoff in legacy readout mode
		
		R_DEFAULT =  				0x0E10033B;
	
	/**
	 * Bits follow the order of readoutListExt; shortReadoutListExt names only the first two, Show
	 * and Features.
	 */
	public final static int
		R_EXT_SHOW = 				1 << 0,
		R_EXT_FEATURE = 			1 << 1,
		R_EXT_POINT = 				1 << 2,
		R_EXT_WMS_LEVEL = 			1 << 3,
		R_EXT_RASTER_RF =			1 << 4;

	/**
	 * <p>Scale constants describe how min/max scaling options are controlled:</p>
	 *<p>Ex.				plot4d.scale = S_AUTO;</p>
	 *<ul>
	 *<li/>S_MIN			Automatic min
	 *<li/>S_MAX 		Automatic max
	 *<li/>S_AUTO			Automatic for both (0x03)
	 *<li/>S_RANGE			MinRange and MaxRange (0x0C)
	 *<li/>S_NOAVERAGE		Don't auto-average data points
	 * </ul>
	 *
	 */
	
	public final static String
		scaleList = 			"AutoMin,AutoMax,MinRange,MaxRange,MinZRange,MaxZRange,NoAverage,ExpandOnly";
	/**
	 * Bits 0 to 7 follow the order of scaleList. S_AUTO is S_MIN | S_MAX, S_RANGE is S_MINRANGE |
	 * S_MAXRANGE, and S_DEFAULT equals S_AUTO.
	 */
	public final static int
		S_MIN = 				1 << 0,			
		S_MAX = 				1 << 1, 		
		
		S_MINRANGE = 		1 << 2,		
		S_MAXRANGE = 		1 << 3,	 	
		
		S_MINZRANGE = 		1 << 4,		
		S_MAXZRANGE = 		1 << 5,	 	
		
		S_NOAVERAGE = 		1 << 6,			
		S_EXPANDONLY = 		1 << 7,			
		S_AUTO = 			0x03,			
		S_RANGE = 			0x0C,			
		S_DEFAULT = 		0x03;

	/**
	 * <p>Enable constants control how various viewing options are selected, as named in 'enableList'.</p>
	 *
	 */	
	public final static String 
		enableList =			"Global,Labels,BStore,Thin,Base,Zoom,FastBase,FastZoom";
	/**
	 * Bits follow the order of enableList, and EN_DEFAULT (0xFF) sets all eight.
	 */
	public final static int
		EN_GLOBAL = 			1 << 0,
		EN_LABELS = 			1 << 1,
		EN_BSTORE = 			1 << 2,
		EN_THIN = 				1 << 3,
		EN_BASE = 				1 << 4,
		EN_ZOOM = 				1 << 5,
		EN_FASTBASE = 			1 << 6,
		EN_FASTZOOM = 			1 << 7,
		
		EN_DEFAULT = 			0x000000FF;
	
	/**
	 * <p>Axis constants for controlling axis viewing elements, as named in 'axisList'.</p>
	 *
	 */	
	public final static String 
		axisList =			"Show,Grid,Hscroll,Vscroll,Laxis,Ltics,Lnumbers,Llabels,Raxis,Rtics,Rnumbers,Rlabels,Taxis,Ttics,Tnumbers,Tlabels,Baxis,Btics,Bnumbers,Blabels,Oaxis,Otics,Onumbers,Olabels,gridFront,RotateVals,AutoRotate,TimeCode";
	
	/**
	 * Bit N matches the (N+1)th name in axisList. In the presets, ALL_AXIS 0x00011110 is
	 * L_AXIS|R_AXIS|T_AXIS|B_AXIS, V_TICS 0x000662 is G_GRID|L_TICS|L_NUMS|R_TICS|R_NUMS, and
	 * H_TICS 0x066002 is G_GRID|T_TICS|T_NUMS|B_TICS|B_NUMS.
	 */
	public final static int 
		G_SHOW = 				1 << 0,  // Show the axes
		G_GRID = 				1 << 1,	 // Show plot grid
		H_SBAR = 				1 << 2,  // Horizontal Scrollbar enabled
		V_SBAR = 				1 << 3,  // Vertical Scrollbar enabled
		L_AXIS = 				1 << 4,  // Left axis line
		L_TICS = 				1 << 5,	 // Left axis tic marks
		L_NUMS = 				1 << 6,  // Left axis numerals
		L_LABS = 				1 << 7,  // Left axis labels
		
		R_AXIS = 				1 << 8,  // Right axis line
		R_TICS = 				1 << 9,	 // Right axis tic marks
		R_NUMS = 				1 << 10, // Right axis numerals
		R_LABS = 				1 << 11, // Right axis labels
		
		T_AXIS = 				1 << 12, // Top axis line
		T_TICS = 				1 << 13, // Top axis tic marks
		T_NUMS = 				1 << 14, // Top axis numerals
		T_LABS = 				1 << 15, // Top axis labels
		
		B_AXIS = 				1 << 16, // Bottom axis line
		B_TICS = 				1 << 17, // Bottom axis tic marks
		B_NUMS = 				1 << 18, // Bottom axis numerals
		B_LABS = 				1 << 19, // Bottom axis labels
		
		O_AXIS = 				1 << 20, // Origin axis line
		O_TICS = 				1 << 21, // Origin axis tic marks
		O_NUMS = 				1 << 22, // Origin axis numerals
		O_LABS = 				1 << 23, // Origin axis labels
		
		G_GRIDFRONT = 			1 << 24, // Show grids in front of plots
		O_ROTATEVALS = 			1 << 25, // Tickmark values are to be rotated 90 degrees
		O_AUTOROTATE = 			1 << 26, // Auto-adjust tick labels for space
		O_TIMECODE = 			1 << 27, // Switch X axis to use TimeCodes
		
		// Axis presets
		ALL_AXIS = 0x00011110,
		V_TICS = 0x000662,
		H_TICS = 0x066002;
		
	/**
	 * A_UNLABELED differs from A_DEFAULT only by clearing L_LABS (bit 7) and T_LABS (bit 15),
	 * which turns 0xBD into 0x3D and 0xB7 into 0x37.
	 */
	private final static int
		A_DEFAULT = 0x0007B7BD,			// Default axis settings
		A_UNLABELED = 0x0007373D,		// Default axis settings, no labels
		A_FRAMED = 0x0003333D,
		A_NUMBERED = 0x0004444F,
		
		A_TFRAME = 0x0003733D,
		A_BFRAME = 0x0007333D,
		A_BRFRAME = 0x0007373D,
		A_TRFRAME = 0x0003773D,
		A_BLFRAME = 0x0007337D,
        A_TLFRAME = 0x0003737D;

	/** 
	 * <p>Button actions for the mouse buttons:</p>
	 *<ul>
	 *<li/>BTN_NONE: no action is taken
	 *<li/>BTN_MENU: show the menu
	 *<li/>BTN_MARK_MESSAGE: marks a position and sends a 'mark' message
	 *<li/>BTN_UNZOOM: unzoom
	 *</ul>
	 *
	 */	
	public final static String 
		buttonActionList = "NONE,MENU,MARK_MESSAGE,UNZOOM"; 	
	/**
	 * Values 1 to 4 follow the order of buttonActionList.
	 */
	private static final int
		BTN_NONE          = 1,
		BTN_MENU          = 2,
		BTN_MARK_MESSAGE  = 3,
		BTN_UNZOOM        = 4;
		
	private static final int
		LMB_DEFAULT       = BTN_MARK_MESSAGE,
		MMB_DEFAULT       = BTN_MENU,
		RMB_DEFAULT       = BTN_UNZOOM;
	
	private int
		lmbButton         = LMB_DEFAULT,
		mmbButton         = MMB_DEFAULT,
		rmbButton         = RMB_DEFAULT;

	/*
	 * Axis window Customization section
	 */
	
	public static final String 
	   axisMenu = 	"Default,Unlabeled,Numbered,Frame,TFrame,BFrame,TRFrame,BRFrame,TLFrame,BLFrame,~Grid,~Show,Modify,~Gridfront,~RotateVals,~AutoRotate,~Timecode";
	
	/**
	 * This is -π/2 radians, that is, -90 degrees.
	 */
	private final static double
	   VERT_ROTATION = 				-1.5707963267948966;
	private String 
		customXAxisLabel = null,
		customYAxisLabel = null,
		customZAxisLabel = null;

	
	/*
	 * Mark - Values for Panning Functions
	 */
	
	static final int DO_CHECK=0, DO_DRAW=1, DO_BS=2, DO_NBS=4, DO_FORCE_DRAW=8;
	
	
	public final static int
		PANX=1, PANY=2, PANXY=3, SCROLLX=4, SCROLLY=5, PAN3D=6, PANGEO=7, ZOOM=8, ZOOMIO=9, PAN3DGRAPH = 10;
	private int level, lastLevel; 

	/**
	 * Numerically, XY_ZOOM (3) equals X_ZOOM | Y_ZOOM.
	 */
	public final static int 
		X_ZOOM=1, Y_ZOOM=2;
	private final static int
		XY_ZOOM=3;
	

	/*
	 * Mark - Constants used for local section numbers
	 */
	
	private final static int
		CHAR_WIDTH       =    6,
		CHAR_HEIGHT      =    10,

		LEVPARAM		 =    7,
		MAXLEV           =    15,

		MAXPIX        = 4096;

	
	/**
	 * 105 is MAXLEV × LEVPARAM (15 × 7).
	 */
	private double[] rstk = new double[105]; // Data Min/Max stack
		
	private Image[] images = new Image[16];
	private Image dbimage;
	private Image dbimageBackup;
	private boolean useDBImageBackup = true;
	private static boolean neverUseDBImageBackup = false;
	
	static final int MSG_CONSUMED = 1;

	private PlotCanvas canvas;
	
	/*
	 * Mark - Features and layers
	 */
	
	private boolean useMousePosition = false; // use mousePosition instead of current mouse position
	
	
	/**
	 * These are non-final statics, so they are shared by every plot. The continuous range, -180 to
	 * 540, spans 720 degrees, which is twice LONGITUDE_RANGE.
	 */
	static int
		LONGITUDE_DEFAULT_MIN = -180,
		LONGITUDE_DEFAULT_MAX = 180,
		LONGITUDE_CONTINUOUS_MIN = -180,
		LONGITUDE_CONTINUOUS_MAX = 540;
	public static int
		LONGITUDE_RANGE = 360;
	static int
		LATITUDE_DEFAULT_MIN = -90,
		LATITUDE_DEFAULT_MAX = 90;
	public static int
		LATITUDE_RANGE = 180;

	private boolean
		extendedRange = false;
	
	private FeatureGroupMap featureGroups;
	
	
	Feature 
		elasticFeature = null;
	Color
		elasticColor = Color.white; // color of the feature when the style uses elasticFeature;
	private boolean
		elasticFeatureSelected = false;
	private ResizeBox.Handle
		elasticHandle = ResizeBox.Handle.NONE;
	
	private boolean sendSelectMessages = false;
	ArrayList<Feature>
		selectedFeatures = new ArrayList<Feature>();
	ArrayList<PopUpHTML>
		featurePopups = new ArrayList<PopUpHTML>();
	static final int
		POPUP_IMAGE_SIZE = 50;
	private Point
		currentMMBClickedLocation;
	/**
	 * 5.0 / 100 is 0.05. The field is static and non-final, so one assignment applies to every
	 * plot.
	 */
	@InternalUseOnly
	public static double // to select a feature, the mouse needs to be this close
		FEATURE_SELECT_TOLERANCE = 5.0 / 100;
		
	
	/*
	 * Mark - Image layer stuff
	 */
	private static int doubleClickInterval;
	
	
	static {
		Object val = null;
		// In headless mode, or when the desktop property is missing or is not a Number, the
		// interval falls back to 400 ms.
		if (!Shell.isHeadless()) //make sure we don't access Toolkit during MPlot initialization in headless mode
			val = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");

		if (val instanceof Number)
			doubleClickInterval = ((Number)val).intValue();
		else
			doubleClickInterval = 400;
	}

	private LayerDrawable layerDrawable = null; // this paints 2D map layers

	private int numVisibleFeatures = 0;
	/**
	 * The value is -1 until set, and no real meters-per-pixel scale is negative.
	 */
	private double wmsLevel = -1; // meters/pixel
	
	/**
	 * LONGITUDE_RANGE is declared above, so it already holds 360 here, and integer division gives
	 * 2147483647 / 360 = 5965232 before widening to double. The value is fixed at class
	 * initialization, so later assignments to the non-final LONGITUDE_RANGE do not change it.
	 */
	static final double
		HIGH_ZOOM_MXX = Integer.MAX_VALUE / LONGITUDE_RANGE,
		HIGH_ZOOM_GEO_MXX =  8.947848529166667E08,
		HIGH_ZOOM_GEO_MIN_SEMIS = 100000;

	private double
		llc_orx1 = LONGITUDE_DEFAULT_MAX, llc_orx2 = LONGITUDE_DEFAULT_MIN; // orx1 and orx2 as lon/lats.

	private static boolean
		maxMapOnDragBox = true;
	private boolean
		dragboxAdjustment = false;
	
	private boolean
		panning = false;
	
private int 
		wmsLayerCnt;
	
	private boolean 	
		baseIsLayer2DorImage, baseIsMapLayer;

	private boolean
		autoSetLimitBoundsOption = true;
	
	/**
	 * The volatile modifier covers only the array reference. Other threads see a newly assigned
	 * array, but writes into its elements get no such guarantee.
	 */
	private volatile int[][]
		pixelsClaimedByLabels = null; // used for shapeLabel collision avoidance
	
	boolean
		debugLabelPlacement = false;
	boolean
		labelResolution = false;
	boolean
		resolveHandleLayerLabels = true;
	boolean
		axisAlign = false;
	private static final int
		NUM_COL_DOT_PLACEMENT_CHK = 7;

	
	/**
	 * Field initializers in this class run only after super(name, mh) returns, so anything that
	 * reaches these fields during MWindow's constructor sees their default values (null, 0,
	 * false).
	 */
	public MPlot(String name, MessageHandler mh) {
		super(name,mh);
	}
	
	
	/**
	 *  An enumeration for the types of ellipses contained by RF layers
	 */
	public enum ellipseAxis {
	    X,Y,Z;
	}
	
	
}
