package nxm.sys.libg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.IllegalComponentStateException;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.Drawable;
import nxm.sys.inc.IDable;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.MidasColor;
import nxm.sys.inc.PlotFile;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Format;
import nxm.sys.lib.GeodeticUtil;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.MFormat;
import nxm.sys.lib.Message;
import nxm.sys.lib.MessageQueue;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;
import nxm.sys.lib.Time;
import nxm.sys.lib.Transform;
import nxm.sys.lib.TuneAdjust;
import nxm.sys.lib.Util;
import nxm.sys.lib.XmlFile;
import nxm.sys.libm.Tolerance;
import nxm.sys.prim.plot;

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
		if (!Theme.isHeadless()) //make sure we don't access Toolkit during MPlot initialization in headless mode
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
		maxMapOnDragBox = false;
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
	 * Get the currently active base layer.
	 * 
	 * @return the base layer object or, if none was set, the second layer of
	 *         the layer stack.
	 */
	public Layer getBaseLayer() {
		if (baseLayer != null)
			return baseLayer;
		// open() adds the GRID layer before any other, so with no explicit base layer the entry at
		// index 1 is used.
		return (Layer) getLayers().get(1);
	}

	/**
	 * Set the base layer.
	 * 
	 * @param lay
	 *            the base layer
	 * @see #getBaseLayer()
	 */
	@InternalUseOnly
	public void setBaseLayer(Layer lay) {
		if (baseLayer != null) {
			if (baseLayer.equals(lay))
				return;
		}
		// lay must not be null, because its class name is read before anything is stored.
		String layName = lay.getClassName();
		// These are exact class-name matches, so a subclass with a different name does not count.
		// The map test below uses instanceof and does include subclasses.
		baseIsLayer2DorImage = layName.equals("Layer2D") || layName.equals("LayerImage");
		baseIsMapLayer = (lay instanceof LayerMap) || (lay instanceof LayerPoly) || (lay instanceof LayerShape);
		if (autoSetLimitBoundsOption) {
			// Option bit 0x10000 follows the base layer: it is set for map-like layers and cleared
			// for all others.
			options = (baseIsMapLayer) ? (options | 0x10000) : (options & ~0x10000);
		}
		baseLayer = lay;
	}

	/**
	 * Check to see if a layer is the active base layer.
	 * 
	 * @param lay
	 *            layer to check against
	 * @return <CODE>false</CODE> if lay is <CODE>null</CODE> or it has no name;
	 *         otherwise <CODE>true</CODE> if it matches the baseLayer name. If
	 *         baseLayer is <CODE>null</CODE>, the name is compared with that of
	 *         the second layer in the layer stack.
	 */
	boolean isActingBaseLayer(Layer lay) {
		if (lay == null || lay.name == null)
			return false;
		// Layers are matched by name, not identity, so two distinct layers sharing a name both
		// count as the base layer.
		if (baseLayer != null)
			return lay.name.equals(baseLayer.name);
		KeyVector layers = getLayers();
		Layer layer1 = (layers != null) ? (Layer) layers.get(1) : null;
		if (layer1 == null)
			return false;
		return lay.name.equals(layer1.name);
	}

	/**
	 * Get the layer stack of the plot
	 * 
	 * @return the layer stack (layers) of the plot
	 * 
	 * @see #getFeatures()
	 * @see KeyVector
	 */
	public KeyVector getLayers() {
		return layers;
	}

	/**
	 * Get the feature stack of the plot
	 * 
	 * @return the feature stack (features) of the plot
	 * 
	 * @see #getLayers()
	 * @see KeyVector
	 */
	public KeyVector getFeatures() {
		return features;
	}

	/**
	 * Gets the feature nearest the last middle mouse button click. The nearest
	 * Feature is only returned if it lies within the selection tolerance of the
	 * clicked location or the clicked location is on the Feature itself.
	 * 
	 * @return the nearest Feature known to this MPlot to the last MMB clicked
	 *         location, or <b>null</b> if there is no last clicked location or
	 *         no Feature close enough to it
	 */
	public Feature getSelectedFeature() {
		if (currentMMBClickedLocation == null) {
			return null;
		} else {
			MPoint pix1 = new MPoint(currentMMBClickedLocation.x, currentMMBClickedLocation.y);
			int[] pixLoc = new int[] { pix1.x, pix1.y };
			Feature closest = null;
			double closestDist = Double.MAX_VALUE;
			Feature currFeature;
			double distance;
			// The tolerance is a fraction of the axis box diagonal. For example, an 800 by 600
			// pixel box has a 1000 pixel diagonal, giving a limit of 50 pixels at 0.05.
			double maxDist = distanceBetween2DPoints(new int[] { ix1, iy1 }, new int[] { ix2, iy2 })
					* FEATURE_SELECT_TOLERANCE;
			boolean within;

			for (int i = 0; i < this.features.size(); i++) {
				currFeature = (Feature) features.get(i);
				distance = distanceBetween2DPoints(pixLoc, currFeature.getPixelXY());
				// A strict comparison means that among features at equal distance, the first in
				// the stack wins.
				if (distance < closestDist) {
					closest = currFeature;
					closestDist = distance;
				}
			}

			// A click that lands on the feature itself selects it even beyond the distance limit.
			// With no features, closest stays null and null is returned.
			within = closest != null ? closest.isAtPix(pix1, -1, -1) : false;

			return (closestDist < maxDist || within) ? closest : null;
		}
	}

	private double distanceBetween2DPoints(int[] p1, int[] p2) {
		int xdelta = p1[0] - p2[0];
		int ydelta = p1[1] - p2[1];

		return Math.sqrt(xdelta * xdelta + ydelta * ydelta);
	}

	/**
	 * Get the date format of this plot
	 * 
	 * @return the date format specifier
	 * 
	 * @see #setDateFormat(int)
	 */
	public int getDateFormat() {
		return dateFormat;
	}

	/**
	 * Axis index mode
	 * 
	 * @return <CODE>true</CODE> if axis index mode is on
	 */
	public boolean isAxisIndex() {
		return axisIndex;
	}

	/**
	 * Get the rendering mode used by this plot object
	 * 
	 * @return <CODE>true</CODE> if this plot uses Swing rendering
	 */
	public boolean isSwing() {
		return isSwing;
	}

	/**
	 * Sets axis index mode
	 * 
	 * @param val
	 *            if <CODE>true</CODE> sets the plot to axis index mode.
	 *            Otherwise, turns it off.
	 */
	public void setAxisIndex(boolean val) {
		axisIndex = val;
	}

	/**
	 * Sets the view mode of the plot. A plot may be rendered using a simple 2D
	 * view, a Geodetic view, a Polar view, or a 3D view. Also, different 2D
	 * views are possible (such as XY, YX or XYZ). The view is defined by an
	 * <CODE>int</CODE> value. The view is reset to its full range.
	 * 
	 * @param arg
	 *            new view
	 * @return <CODE>true</CODE> if the view changed
	 * @see View
	 * @see #setAxis(int)
	 * @see #setMode(int)
	 */
	public boolean setView(int arg) {
		return setView(arg, true, false);
	}

	/**
	 * Sets the view mode of the plot. A plot may be rendered using a simple 2D
	 * view, a Geodetic view, a Polar view, or a 3D view. Also, different 2D
	 * views are possible (such as XY, YX or XYZ). The view is defined by an
	 * <CODE>int</CODE> value.
	 * 
	 * @param arg
	 *            new view
	 * @param doReset
	 *            if <CODE>true</CODE> the zoom and ranges are reset
	 * @return <CODE>true</CODE> if the view changed
	 * @see View
	 * @see #setAxis(int)
	 * @see #setMode(int)
	 */
	public boolean setView(int arg, boolean doReset) {
		return setView(arg, doReset, false);
	}

	/**
	 * Sets the view mode of the plot.
	 * 
	 * @param arg
	 *            new view
	 * @param doReset
	 *            if <CODE>true</CODE> the zoom and ranges are reset
	 * @param forceReset
	 *            if <CODE>true</CODE> the view is applied even if unchanged
	 * @return <CODE>true</CODE> if the view was applied
	 */
	public boolean setView(int arg, boolean doReset, boolean forceReset) {
		// Marks the view as explicitly set even when nothing changes and false is returned.
		initValues = initValues | 2;
		// The view is applied when it differs, when a reset is asked for and the last reset view
		// differs, or when forced. A second reset to the same view is therefore a no-op unless
		// forceReset is set.
		if (arg != view || (doReset && userView != view) || forceReset) {
			view = arg;
			if (doReset) {
				userView = view;
				unzoom(0, true);
				reset(-1);
			}
			if (view == 13) {
				if (viewGeo == null)
					viewGeo = new ViewGeo(this);
				viewer = viewGeo;
			} else if (view == 10) {
				if (viewPolar == null)
					viewPolar = new ViewPolar(this);
				viewer = viewPolar;
			} else if (view == 9 || view == 15) {
				if (view3D == null)
					view3D = new View3D(this);
				viewer = view3D;
				if (view == 15) {
					view3D.rotate(new double[] { 60, 180, 110 });
				}
			} else if (view == 12) {
				// Unlike the other views, a new ViewMercader is built on every switch to view 12,
				// so no state from an earlier Mercator view carries over.
				viewMerc = new ViewMercader(this);
				viewer = viewMerc;

			} else {
				viewer = view2D;
			}
			// The Mercator view counts as 2D together with the plain 2D view.
			is2D = (viewer == view2D || viewer == viewMerc);
			xvy = (view >= 5 && view <= 8);
			// Setup runs before the layer update and findRange so they work against the newly
			// selected viewer. It runs again below because the range and units may have changed in
			// between.
			setup();
			for (int i = 0; i < layers.size(); i++)
				((Layer) layers.get(i)).update();
			findRange();
			if (doReset) {
				useRange();
				setXYZUnits(-1, -1, zUnitsID, false);
			}
			// Only view 14 keeps the extended range flag; every other view clears it.
			if (view != 14) {
				extendedRange = false;
			}
			setup();
			refresh();
			viewLast = view;

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets the view mode of the plot. A plot may be rendered using a simple 2D
	 * view, a Geodetic view, a Polar view, or a 3D view. Also, different 2D
	 * views are possible (such as XY, YX or XYZ). The view is defined by an
	 * <CODE>String</CODE> value. Allowed view values are: "YX", "iYX", "YiX",
	 * "iYiX", "XY", "iXY", "XiY", "iXiY", "XYZ", "Polar", "LatLon", "Mercator",
	 * "Geodetic", "LatLonContinuous" and "3DGraph".
	 * 
	 * @param arg
	 *            new view
	 * @return <CODE>true</CODE> if the view changed
	 * @see View
	 * @see #setAxis(String)
	 * @see #setMode(String)
	 */
	public boolean setView(String arg) {
		int v = Parser.find(
				"YX,iYX,YiX,iYiX,XY,iXY,XiY,iXiY,XYZ,Polar,LatLon,Mercator,Geodetic,LatLonContinuous,3DGraph", arg,
				0, 0, 2);
		return setView(v);
	}

	/**
	 * Sets the display mode of the plot, i.e., the value on the Y-axis. It can
	 * take any of the tags, Mag, Phase, etc. The mode is defined by an
	 * <CODE>int</CODE> value.
	 * 
	 * @param arg
	 *            new mode
	 * @return <CODE>true</CODE> if the mode changed
	 * @see #setView(int)
	 * @see #setAxis(int)
	 * @see #setScale(int)
	 * @see #setMode(String)
	 */
	public boolean setMode(int arg) {
		return setMode(arg, true);
	}

	/**
	 * Sets the display mode of the plot.
	 * 
	 * @param arg
	 *            new mode
	 * @param rescale
	 *            if <CODE>true</CODE> the plot is rescaled to the new mode
	 * @return <CODE>true</CODE> if the mode changed
	 */
	public boolean setMode(int arg, boolean rescale) {
		initValues |= 4;
		mode = arg;
		// mode takes the new value before this test, so it is updated even when false is returned.
		if (mode == modeLast) {
			return false;
		}
		for (int i = 0; i < layers.size(); i++) {
			((Layer) layers.get(i)).update();
		}
		if (rescale) {
			rescale(true);
		}
		modeLast = mode;
		return true;
	}

	/**
	 * Sets the display mode of the plot. Allowed values are: "Mag", "Phase",
	 * "Real", "Imag", "RnI", "RvI", "10Log", "20Log", "X", "Y" and "Z".
	 * 
	 * @param arg
	 *            new mode
	 * @return <CODE>true</CODE> if the mode changed
	 */
	public boolean setMode(String arg) {
		int m = Parser.find("Mag,Phase,Real,Imag,RnI,RvI,10Log,20Log,X,Y,Z", arg, 0, 0, 2);
		return setMode(m, true);
	}

	/**
	 * Enable/disable resolution of held label Features upon setView. By default
	 * set to <code>false</code>.
	 * 
	 * @param enable
	 *            a boolean indicating if ResolveView should be applied to held
	 *            label Features upon setView or not.
	 * @see #isLabelResolution()
	 */
	public void setLabelResolution(boolean enable) {
		// A refresh happens only on an actual change.
		if (enable != labelResolution) {
			labelResolution = enable;
			refresh();
		}
	}

	/**
	 * Check to see if held label Feature resolution is enabled
	 * 
	 * @return <CODE>true</CODE> if held label Feature resolution is enabled
	 * 
	 * @see #setLabelResolution(boolean)
	 */
	public boolean isLabelResolution() {
		return labelResolution;
	}

	/**
	 * Set if layer labels should be resolved when switching views.
	 * 
	 * 
	 * @param enable
	 *            a boolean indicating if layer labels should be resolved when
	 *            switching views.
	 */
	@InternalUseOnly("experimental")
	public void setResolveHandleLayerLabels(boolean enable) {
		if (enable != resolveHandleLayerLabels) {
			resolveHandleLayerLabels = enable;
			refresh();
		}
	}

	/**
	 * Check to see if layer label resolution is enabled
	 * 
	 * @return <CODE>true</CODE> if layer label resolution is enabled
	 * 
	 * @see #setResolveHandleLayerLabels(boolean)
	 */
	@InternalUseOnly("experimental")
	public boolean isResolveHandleLayerLabels() {
		return resolveHandleLayerLabels;
	}

	/**
	 * Set the axis alignment flag. Default is <CODE>false</CODE>.
	 */
	public void setAxisAlign(boolean enable) { axisAlign = enable; }

	/**
	 * Get the axis alignment flag.
	 * @return the axis alignment flag
	 */
	public boolean getAxisAlign() { return axisAlign; }
	
	/**
	 * Recomputes the data range and refreshes the plot.
	 * 
	 * @param doReset
	 *            if <CODE>true</CODE> the new range is applied and the plot is
	 *            reset.
	 */
	public void rescale(boolean doReset) {
		// Without doReset the range is recomputed but not applied; the refresh shows the old
		// range.
		findRange();
		if (doReset) {
			useRange();
			reset(-1);
		}
		refresh();
	}

	/**
	 * Gets the time for this plot.
	 * 
	 * @return time
	 */
	public double getTime() {
		return time;
	}

	/**
	 * Sets the time for this plot.
	 * 
	 * @param arg
	 *            time
	 * @return <CODE>true</CODE> if time changed
	 */
	public boolean setTime(double arg) {
		initValues |= 0x10;
		// Exact comparison: any different double, however close, is pushed to every layer before
		// the field is updated.
		if (arg == time) {
			return false;
		}
		for (int i = 0; i < layers.size(); i++) {
			((Layer) layers.get(i)).setTime(arg);
		}
		time = arg;
		refresh();

		return true;
	}

	/**
	 * Set the date format specifier of this plot.
	 *
	 * @param arg
	 *            the new date format specifier
	 */
	public void setDateFormat(int arg) {
		dateFormat = arg;
	}

	/**
	 * Set the date format of this plot. Accepts "AUTO", "DEFAULT", one of the
	 * known time code names, or otherwise a date format pattern.
	 * 
	 * @param arg
	 *            the new date format string
	 * @see MFormat
	 */
	public void setDateFormat(String arg) {
		// The AUTO and DEFAULT keywords are matched case-insensitively. arg must not be null.
		String ucArg = arg.toUpperCase();
		if (ucArg.equals("AUTO")) {
			dateFormat = DATE_FORMAT_AUTO;
		} else if (ucArg.equals("DEFAULT")) {
			dateFormat = DATE_FORMAT_DEFAULT;
		} else {
			// A name not in this list makes find return a negative value, and the string is then
			// treated as a date pattern.
			dateFormat = Parser.find(
					"Std,Acq,Epoch,Norad,TCR,Vax,Filename,HMS,YMD,ISO8601,Full_Std,AcqDate,AcqTime", arg, 0);
			if (dateFormat < 0) {
				dateFormat = DATE_FORMAT_SIMPLEDATEFORMAT;
				dateMFormat = MFormat.getDateFormatFor(arg);
			}
		}
	}

	private MFormat getDateFormat(boolean deriveFormat, int defaultFormat, int dp) {
		MFormat returnFormat;

		if (deriveFormat) {
			if (dateFormat == DATE_FORMAT_AUTO) {
				String tmin = Time.toString(getTMin(), 9);
				String tmax = Time.toString(getTMax(), 9);
				// In AUTO mode, a time span whose ends print identically selects a different list
				// entry than a span whose ends differ.
				if (tmin.equals(tmax)) {
					returnFormat = MFormat.getDateFormatFor(
							Parser.get("Std,Acq,Epoch,Norad,TCR,Vax,Filename,HMS,YMD,ISO8601,Full_Std,AcqDate,AcqTime",
									8),
							dp);
				} else {
					returnFormat = MFormat.getDateFormatFor(
							Parser.get("Std,Acq,Epoch,Norad,TCR,Vax,Filename,HMS,YMD,ISO8601,Full_Std,AcqDate,AcqTime",
									1),
							dp);
				}
			} else if (dateFormat == DATE_FORMAT_DEFAULT) {
				returnFormat = MFormat.getDateFormatFor(
						Parser.get("Std,Acq,Epoch,Norad,TCR,Vax,Filename,HMS,YMD,ISO8601,Full_Std,AcqDate,AcqTime",
								defaultFormat),
						dp);
			} else if (dateFormat == DATE_FORMAT_SIMPLEDATEFORMAT) {
				// This is the pattern stored by setDateFormat(String). It stays unset if that
				// method never fell through to a pattern.
				returnFormat = dateMFormat;
			} else {
				returnFormat = MFormat.getDateFormatFor(
						Parser.get("Std,Acq,Epoch,Norad,TCR,Vax,Filename,HMS,YMD,ISO8601,Full_Std,AcqDate,AcqTime",
								dateFormat),
						dp);
			}
		} else {
			returnFormat = MFormat.getDateFormatFor(
					Parser.get("Std,Acq,Epoch,Norad,TCR,Vax,Filename,HMS,YMD,ISO8601,Full_Std,AcqDate,AcqTime",
							defaultFormat),
					dp);
		}

		return returnFormat;
	}

	/**
	 * Get the axis flags of this plot.
	 * 
	 * @return the axis bit mask
	 */
	public int getAxis() {
		return axis;
	}

	/**
	 * Set the axis flags of this plot.
	 * 
	 * @param arg
	 *            the axis bit mask
	 * @return <CODE>true</CODE> if the axis flags changed
	 */
	public boolean setAxis(int arg) {
		initValues |= 1;
		if (arg == axis) {
			return false;
		}
		axis = arg;
		setup();
		refresh();
		return true;
	}

	/**
	 * Set the axis flags of this plot from a string. "MODIFY" opens the axis
	 * configuration menu; a preset name (DEF, UNL, NUM, FRA, TF, BF, TRF, BRF,
	 * TLF, BLF) may be followed by '|' and further flags.
	 * 
	 * @param arg
	 *            the axis specification
	 * @return <CODE>true</CODE> if the axis flags changed
	 */
	public boolean setAxis(String arg) {
		if (arg.equals("MODIFY")) {
			configure("AXIS.CFG");
			return false;
		}
		int flag = 0;
		int i = arg.indexOf('|');
		// None of the preset prefixes is a prefix of another, so the order of these tests does not
		// matter. UNL and BRF give the same mask.
		if (arg.startsWith("DEF")) {
			flag = 505789;
		} else if (arg.startsWith("UNL")) {
			flag = 472893;
		} else if (arg.startsWith("NUM")) {
			flag = 279631;
		} else if (arg.startsWith("FRA")) {
			flag = 209725;
		} else if (arg.startsWith("TF")) {
			flag = 226109;
		} else if (arg.startsWith("BF")) {
			flag = 471869;
		} else if (arg.startsWith("TRF")) {
			flag = 227133;
		} else if (arg.startsWith("BRF")) {
			flag = 472893;
		} else if (arg.startsWith("TLF")) {
			flag = 226173;
		} else if (arg.startsWith("BLF")) {
			flag = 471933;
		}
		// With no preset name matched, the whole string is parsed as a mask edit relative to the
		// current axis flags.
		if (flag == 0) {
			flag = Parser.mask(
					"Show,Grid,Hscroll,Vscroll,Laxis,Ltics,Lnumbers,Llabels,Raxis,Rtics,Rnumbers,Rlabels,Taxis,Ttics,Tnumbers,Tlabels,Baxis,Btics,Bnumbers,Blabels,Oaxis,Otics,Onumbers,Olabels,gridFront,RotateVals,AutoRotate,TimeCode",
					arg, axis);
		} else if (i > 0) {
			flag = Parser.mask(
					"Show,Grid,Hscroll,Vscroll,Laxis,Ltics,Lnumbers,Llabels,Raxis,Rtics,Rnumbers,Rlabels,Taxis,Ttics,Tnumbers,Tlabels,Baxis,Btics,Bnumbers,Blabels,Oaxis,Otics,Onumbers,Olabels,gridFront,RotateVals,AutoRotate,TimeCode",
					"+" + arg.substring(i), flag);
		}
		return setAxis(flag);
	}

	/**
	 * Get the readout flags of this plot.
	 * 
	 * @return the readout bit mask
	 */
	public int getReadout() {
		return readout;
	}

	/**
	 * Get the readout flags of this plot as a string.
	 * 
	 * @return the readout flags
	 */
	public String getReadoutStr() {
		return Parser.mask2s(
				"Show,onStatus,onAxis,onTitle,X,dX,1/X,iX,Y,dY,dY/dX,iY,Z,dZ,dZ/dX,iZ,T,dT,1/T,1/dT,dRange,ExtPrec,Index,DMS,Units,View,DateString,Scientific,Azimuth,AlwaysDeltas,dRangeUnits>",
				readout);
	}

	/**
	 * Set the readout flags of this plot.
	 * 
	 * @param arg
	 *            the readout bit mask
	 * @return <CODE>true</CODE> if the readout flags changed
	 */
	public boolean setReadout(int arg) {
		return setReadout(arg, READOUT_OPTION_MAIN);
	}

	private boolean setReadout(int arg, int readoutOption) {
		// This local copy shadows the field and holds either the main or the extended word,
		// depending on readoutOption.
		int readout = 0;
		if (readoutOption == READOUT_OPTION_MAIN) {
			readout = this.readout;
		} else if (readoutOption == READOUT_OPTION_EXT) {
			readout = readoutExt;
		}
		initValues |= 0x20;
		// Remember the old axis-readout bit so the redraw below happens only when it flips.
		int axisFlag = readout & 4;
		boolean anyChanges;
		if (arg == readout) {
			anyChanges = false;
		} else {
			// Clearing readout bit 0x8000000 while axis bit 0x4000000 is off turns on the
			// autorotate axis flag.
			if ((readout & 0x8000000) != 0 && (arg & 0x8000000) == 0 && (axis & 0x4000000) == 0) {
				setAxis("+autorotate");
			}
			// extended precision flag switches between 3 and 6 digits
			if ((readout & 0x200000) == 0x200000) {
				if ((arg & 0x200000) != 0x200000) {
					setPrecision(3);
				}
			} else if ((arg & 0x200000) == 0x200000) {
				setPrecision(6);
			}
			readout = arg;
			anyChanges = true;
			// This store runs after setPrecision, which also edits the main readout word. arg
			// therefore decides the final state of bit 0x200000.
			if (readoutOption == READOUT_OPTION_MAIN) {
				this.readout = readout;
			} else if (readoutOption == READOUT_OPTION_EXT) {
				readoutExt = readout;
			}
		}
		// toggling the readout on the axis needs a full redraw
		if ((readout & 4) != axisFlag && status != -2) {
			hardRefresh();
		}
		// The readout is reformatted even when the flags did not change.
		formatReadout(0);
		return anyChanges;
	}

	/**
	 * Set the readout flags of this plot from a string.
	 * 
	 * @param arg
	 *            the readout flags
	 * @return <CODE>true</CODE> if the readout flags changed
	 */
	public boolean setReadout(String arg) {
		return setReadout(Parser.mask(
				"Show,onStatus,onAxis,onTitle,X,dX,1/X,iX,Y,dY,dY/dX,iY,Z,dZ,dZ/dX,iZ,T,dT,1/T,1/dT,dRange,ExtPrec,Index,DMS,Units,View,DateString,Scientific,Azimuth,AlwaysDeltas,dRangeUnits>",
				arg, readout), READOUT_OPTION_MAIN);
	}

	/**
	 * Set the extended readout flags of this plot from a string.
	 * 
	 * @param arg
	 *            the extended readout flags
	 * @return <CODE>true</CODE> if the extended readout flags changed
	 */
	public boolean setReadoutExt(String arg) {
		return setReadout(Parser.mask("Show,Features,Points,WMS_level,RF", arg, readoutExt), READOUT_OPTION_EXT);
	}

	/**
	 * Get the extended readout flags of this plot.
	 * 
	 * @return the extended readout bit mask
	 */
	public int getReadoutExt() {
		return readoutExt;
	}

	/**
	 * Set the number format of the readout.
	 * 
	 * @param formatString
	 *            a DecimalFormat pattern, or "default"
	 * @return <CODE>false</CODE> if the pattern is invalid
	 */
	public boolean setReadoutFormat(String formatString) {
		boolean ok = true;
		if (formatString.equalsIgnoreCase("default")) {
			setPrecision(3);
		} else {
			try {
				// On an invalid pattern nf keeps its previous format. The precision field is not
				// changed in either case.
				nf = new DecimalFormat(formatString);
			} catch (IllegalArgumentException e) {
				ok = false;
			}
		}
		return ok;
	}

	public int getDRangeUnitsInt() {
		return dRangeUnits;
	}

	public String getDRangeUnits() {
		return Parser.get("M,KM,NMI", dRangeUnits);
	}

	/**
	 * Set the units of the delta range readout.
	 * 
	 * @param units
	 *            the units index; ignored unless positive
	 * @return <CODE>true</CODE> if the units were set
	 */
	public boolean setDRangeUnits(int units) {
		boolean ok = false;
		// Values of zero or below are ignored and dRangeUnits keeps its current value.
		if (units > 0) {
			dRangeUnits = units;
			ok = true;
		}
		return ok;
	}

	/**
	 * Set the units of the delta range readout: "M", "KM" or "NMI".
	 * 
	 * @param units
	 *            the units name
	 * @return <CODE>true</CODE> if the units were set
	 */
	public boolean setDRangeUnits(String units) {
		int iUnits = Parser.find("M,KM,NMI", units, 0, 0, 2);
		return setDRangeUnits(iUnits);
	}

	public int getPrecision() {
		return precision;
	}

	/**
	 * Set the number of fraction digits of the readout.
	 * 
	 * @param prec
	 *            number of fraction digits
	 * @return <CODE>true</CODE> if the precision changed
	 */
	public boolean setPrecision(int prec) {
		if (precision == prec) {
			return false;
		}
		precision = prec;
		// Only a precision of exactly 6 sets the extended-precision readout bit; any other value
		// clears it.
		if (prec == 6) {
			readout |= 0x200000;
		} else {
			readout &= ~0x200000;
		}
		if (prec <= 0) {
			nf = new DecimalFormat("###0");
		} else {
			// For example, prec 3 builds "###0.###", the same as the initial nf. A value of 0 or
			// less gives whole numbers only.
			String tmp = "###0.";
			while (prec-- > 0) {
				tmp = tmp + "#";
			}
			nf = new DecimalFormat(tmp);
		}
		return true;
	}

	/**
	 * Set the scale of this plot.
	 * 
	 * @param arg
	 *            the scale
	 * @return <CODE>true</CODE> if the scale changed
	 */
	public boolean setScale(int arg) {
		initValues |= 8;
		if (arg == scale) {
			return false;
		}
		scale = arg;
		setup();
		refresh();
		return true;
	}

	@Override
	public void open() {
		super.open();
		addMouseWheelListener();
		if (fm != null) {
			tw = fm.charWidth('0');
			th = fm.getHeight();
			ta = fm.getAscent();
			if (rhel10PoppedPlotDebug)
				System.out.println("MPlot.open fm:" + fm);
		}
		lastLevel = level = view = 0;
		ndz = ndy = ndx = 5;
		frz1 = fry1 = frx1 = orz1 = ory1 = orx1 = rz1 = ry1 = rx1 = 0.0;
		frz2 = fry2 = frx2 = orz2 = ory2 = orx2 = rz2 = ry2 = rx2 = 1.0;
		outerLimits = new Table();
		viewLimits = new Table();
		layers = new KeyVector(16);
		features = new KeyVector(16);
		featureGroups = new FeatureGroupMap();
		layerGrid = new LayerGrid();
		addLayer("GRID", layerGrid);
		viewer = view2D = new View(this);
		// view and userView are both 0 here, so this call only marks initValues; it never switches
		// the viewer. That is why viewer is assigned directly on the line above.
		setView(0);
		setMode(0);
		setAxis(505789);
		setTime(0.0);
		setScale(3);
		int smartDefault = Theme.getOption(32) ? 8192 : 0;
		setOptions(smartDefault);
		setReadout(235930427, READOUT_OPTION_MAIN);
		setKeyMapTable(null);
		setup();
		// Clear the flags the setters above raised, so the defaults applied by open() do not count
		// as user-set values.
		initValues = 0;
	}

	@Override
	public void close() {
		// The legend is closed and dropped, and popups are closed, before the window itself
		// closes.
		if (legend != null) {
			legend.close();
		}
		legend = null;
		closeFeaturePopups();
		super.close();
	}

	private void closeFeaturePopups() {
		for (Iterator<PopUpHTML> i = featurePopups.iterator(); i.hasNext();) {
			PopUpHTML c = i.next();
			c.close();
		}
		// Clearing after closing means a second close does not close the same popups again.
		featurePopups.clear();
	}

	public boolean setScale(String arg) {
		int flag;
		// An empty argument keeps the current scale. FULL and AUTO both map to 3, and RANGE maps
		// to 12.
		if (arg.length()==0) {
			flag = scale;
		} else if (arg.equals("FIX")) {
			flag = 0;
		} else if (arg.equals("FULL")) {
			flag = 3;
		} else if (arg.equals("AUTO")) {
			flag = 3;
		} else if (arg.equals("RANGE")) {
			flag = 12;
		} else {
			flag = Parser.mask("AutoMin,AutoMax,MinRange,MaxRange,MinZRange,MaxZRange,NoAverage,ExpandOnly",arg,scale);
		}
		return setScale(flag);
	}

	/**
	 * configure layer to have fixed width <code>arg</code>
	 * and set scaling mode to limit scrolled plot to that
	 * maximum width.
	 * @param arg a non-negative floating point value
	 * @see Layer#setRange
	 * @see #setScale
	 * @see #setMaxRange
	 */
	public boolean setRange(double arg) {
		// MaxRange is turned on unless the 8 or 0x20 bit is already set, so the new maxRange is
		// used by autoScale.
		if ((scale&0x28) == 0)
			scale |= 8;
		return setMaxRange(arg);
	}

	/**
	 * Returns the maximum number of time/data points that the 
	 * plot will display.
	 */
	public double getMaxRange() {
		return maxRange;
	}

	/**
	 * Set the maximum number of time/data points that will be displayed
	 * by the plot before scrolling past leading edge occurs.
	 */
	public boolean setMaxRange(double arg) {
		// Returns false for values within tolerance of the current one, so callers can skip a
		// redraw.
		if (Tolerance.equals(arg,maxRange)) return false;
		maxRange = arg;
		return true;
	}

	public double getMinRange() {
		return minRange;
	}

	public boolean setMinRange(double arg) {
		if (Tolerance.equals(arg,minRange)) return false;
		minRange = arg;
		return true;
	}

	/**
	 * auto scale all layers according to the provided options and 
	 * evaluation guide. All the layers whose bit is set in the
	 * layer mask will be considered.
	 * @see Layer#setRange
	 * @see #scale
	 * @param mask the layer mask. 
	 * @param eval if true re-evaluate the min/max ranges as well
	 * @return true if significant change in range occurred
	 */
	public boolean autoScale(int mask, boolean eval) {
		double a1=0,a2=0;
		boolean zaxis=false,rescale = false;

		// Index 0 is skipped. A layer counts only if its scaleable bits overlap scale and its bit
		// is set in mask.
		for (int n=1;n<layers.size();n++) {	
			Layer lay = (Layer)layers.get(n);
			if (lay==null) continue;
			if ((((scale&lay.scaleable)!=0)) && (((1<<n)&mask)!=0)) {
				if (eval) lay.findRange();
				if (n==1) {
					a1 = lay.a1;
					a2 = lay.a2;
				} else {
					a1 = Math.min(a1,lay.a1);
					a2 = Math.max(a2,lay.a2);
				}
				zaxis |= lay.zaxis;
			}
		}

		// Both MinRange and MaxRange bits keep the width between minRange and maxRange, anchored
		// at the leading edge a2. For example, with a1=0, a2=500 and maxRange=100, a1 becomes 400.
		if ((scale&0xc)==12) {
			if ((a2-a1) > maxRange)
				a1 = a2 - maxRange;
			if ((a2-a1) < minRange)
				a1 = a2 - minRange;
		} else if ((scale&0xc)==8) {
			a1 = a2 - maxRange;
		} else if ((scale&0xc)==4) {
			a2 = a1 + minRange;
		}

		/* set the scaling to nice values */
		if (zaxis) {
			// r is 5% of the current outer span, used both as padding and as the hysteresis band.
			double r = 0.05*(orz2-orz1);
			// The upper limit is adjusted when any of the 2, 4 or 8 bits is set. The lower limit
			// uses 1, 4 or 8.
			if ((scale&0xe)!=0) {
				// When this bit is set, the Z limits track the data exactly, with no padding or
				// hysteresis.
				if ((scale&0x40)!=0) {
					orz2 = a2; rz2 = a2; rescale = true;
				} else if (a2 > orz2) {
					rz2 = orz2 = a2 + r;
					rescale = true;
				} else if (a2 < orz2-(r*2)) {
					rz2 = orz2 = a2 + r;
					rescale = true;
				} else if (!Tolerance.equalsWithTolerance(rz2, orz2)) {
					rz2 = orz2;
					rescale = true;
				}
			}
			if ((scale&0xd)!=0) {
				if ((scale&0x40)!=0) {
					orz1 = a1; rz1 = a1; rescale = true;
				} else if (a1 < orz1) {
					rz1 = orz1 = a1 - r;
					rescale = true;
				} else if (a1 > orz1+(r*2)) {
					rz1 = orz1 = a1 - r;
					rescale = true;
				} else if (!Tolerance.equalsWithTolerance(rz1, orz1)) {
					rz1 = orz1;
					rescale = true;
				}
			}
			// A zero-height range is widened by the float ulp rounded up to a whole number. Below
			// 2^24 that is 1 on each side, so 5..5 becomes 4..6.
			if (rz1 == rz2) {
				double zUlp  = Math.ceil(Math.ulp((float) rz1));
				rz1 -= zUlp;
				rz2 += zUlp;
			}
		} else {
			// The view is snapped back to the outer Y limits only while the X view extends more
			// than .01 past the outer X limit.
			boolean xmargin = rx2 > orx2 + .01;
			double r = 0.05*(ory2-ory1);
			if ((scale&0xe)!=0) {
				if (a2 > ory2) {
					ry2 = ory2 = a2 + r;
					rescale = true;
				} else if (a2 < ory2-(r*2)) {
					ry2 = ory2 = a2 + r;
					rescale = true;
				} else if (ry2 > ory2 + 1e-5 && xmargin) {
					ry2 = ory2;
					rescale = true;
				}
			}
			if ((scale&0xd)!=0) {
				if (a1 < ory1) {
					ry1 = ory1 = a1 - r;
					rescale = true;
				} else if (a1 > ory1+(r*2)) {
					ry1 = ory1 = a1 - r;
					rescale = true;
				} else if (ry1 < ory1 - 1e-5 && xmargin) {
					ry1 = ory1;
					rescale = true;
				}
			}
			if (ry1 == ry2) {
				double yUlp  = Math.ceil(Math.ulp((float) ry1));
				ry1 -= yUlp;
				ry2 += yUlp;
			}
		}

		// Z-axis changes and nested calls (level != 0) never report a rescale. View 15 still
		// forces setup().
		rescale = rescale && !zaxis && level == 0;
		if (rescale || view == 15) setup();
		return rescale;
	}

	/**
	 * set general options controlling the visual output.
	 * @param arg options that determine visual effects for this plot.
	 * @see #options
	*/
	public boolean setOptions(int arg) {
		if (arg == options) return false;
		// Explicitly changing the 0x10000 bit turns off automatic LimitBounds management.
		if ((arg & 0x10000) != (options & 0x10000)) autoSetLimitBoundsOption = false;
		// A cut request is sent as a message and returns before options is stored, so the cut bits
		// do not persist through this path.
		if (checkForCut(arg)) return true;

		for(int i=1; (arg&1)!=0 && i<layers.size(); i++) {
			Layer lay = (Layer)layers.get(i);
			if (lay.realtime && lay.isEnabled(-1))
				Shell.warning("Backing Store not recommended for Realtime (piped) data due to potential Graphics artifacts!"
						+ " lay = " + lay + " enable = " + lay.getEnableString());
		}
		// The backing-store warning above is advisory only, and the options are still applied.
		options = arg;
		if ((options & 0x2000) == 0 && !Theme.getOption(8)) {
			//DBuffer being set to false when Turbo is *also* false is something that should only be done
			//when testing or only the user has a compelling for it. If someone needs to do it for a particular
			//application, they should also turn Turbo off. This generates a warning in case someone does it
			//inadvertently and wonders why mplot ran so slow.
			Shell.warning("Turning off image double buffering when running with regular Swing graphics may cause graphical lock-up" +
					" or sluggishness - options are now set to: " + getOptions() + " for " + title);
		}
		setup();	
		return true;
	}

	private String getOptions() {
		return Parser.mask2s("BStore,Axes,Mark,Contrast,CrossHairs,XCut,YCut,ZCut,StillZoom,BlockZoom,Pager,All,Auto2D,DBuffer,NearInt,DragZoom,LimitBounds",
				options);
	}

	private void validateOptions(String arg) {
		String[] arr = arg.split("\\|");
		for(String value : arr) {
			// Only pieces without a leading +, - or ~ can replace the previous options outright.
			if (value.length() >= 1) {
				String firstLetter = value.substring(0, 1);
				//We only care for when the option is without an operator
				if (!firstLetter.matches("(\\+|\\-|\\~).*"))  {
					int newValue = Parser.mask("BStore,Axes,Mark,Contrast,CrossHairs,XCut,YCut,ZCut,StillZoom,BlockZoom,Pager,All,Auto2D,DBuffer,NearInt,DragZoom,LimitBounds", arg, options);
					// Warns once if parsing the whole argument would clear any bit that is
					// currently set.
					if ((newValue & options) != options) {
						Shell.warning("MPlot.setOptions: Setting options without +|-|~, overriding previous option of " 
								+ getOptions() + " with " + arg);
						break;
					}
				}			
			}
		}
	}

	/**
	 * set general options controlling the visual output.
	 * <p> Leading symbols can be given that determine actions
	 * to be taken with options values. A tilde '~' means to
	 * toggle the state of the named options. A '+' means to 
	 * turn-on the named options; likewise a '-' turns them off.
	 * <p>For example: <code>setOptions("-NearInt +BStore")</code>
	 * <p>BStore - backing store for all plot layers created.
	 * <br>Axes  - to show the axis, labels, and/or markers
	 * <br>Mark  - to show markers on axis
	 * <br>CrossHairs - turns auto crosshairs on/off
	 * <br>XCut  - automatically turns on/off view of X cuts
	 * <br>YCut  - automatically turns on/off view of Y cuts
	 * <br>ZCut  - automatically turns on/off view of Z cuts
	 * <br>BlockZoom - zoom layers with block level detail
	 * <br>StillZoom - do not change actual plot properties
	 * <br>Pager - toggle circular page mode of plot
	 * <br>All   - painter's algorithm all Layers per repaint
	 * <br>Auto2D - use 2D interface auto detection from file
	 * <br>DBuffer - plot to an image buffer
	 * <br>NearInt - bias pixel interpolation towards nearest int
	 * <br>DragZoom - require drag zoom vs. click zoom
	 * <br>All   - turns on everything, overrides others
	 */
	public boolean setOptions(String arg) {
		// The check runs only when bit 2 of warningsMask is set.
		if ((warningsMask & 2) != 0) {
			validateOptions(arg);
		}
		return setOptions(Parser.mask("BStore,Axes,Mark,Contrast,CrossHairs,XCut,YCut,ZCut,StillZoom,BlockZoom,Pager,All,Auto2D,DBuffer,NearInt,DragZoom,LimitBounds",arg,options));
	}

	/**
	 * get whether a given option is enabled
	 * @param mask the mask to test for
	 */
	public boolean getOption(int mask) {
		return (options & mask) != 0;		
	}
	
	/**
	 * sets whether the LimitBounds option is managed automatically
	 */
	@InternalUseOnly
	public void autoSetLimitBoundsOption(boolean autoSetLimitBoundsOption) {
		this.autoSetLimitBoundsOption = autoSetLimitBoundsOption;
	}

	private boolean checkForCut(int arg) {
		boolean onXCut = (arg & 0x20) != 0;
		boolean onYCut = (arg & 0x40) != 0;
		if (onXCut || onYCut) {
			Message msg = null;
			// The cut is requested at the current pointer position px, py.
			Table data = new Table("{IX=" + px + ", IY=" + py + "}");
			if (onXCut)
				msg = new Message("XCUT",0,data);
			else if (onYCut)
				msg = new Message("YCUT",0,data);
			if (msg != null) {
				mh.processMessage(msg);
				return true;
			}
		}
		return false;
	}

	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x,y,w,h);
		// The range is recomputed only at nesting level 0, but setup() always runs after a resize.
		if (level==0) useRange();
		setup();
	}

	/**
	 * Adjust the incoming string to account for bounds' identifiers ending in MIN or MAX.
	 * Done to allow for clearer wording and consistency with other bounds-setting functions
	 */
	private String translateLimitsKey(String key) {
		// XMIN maps to X1 and YMAX to Y2, in any case. Other unknown keys come back in their
		// original case and are rejected by later checks.
		String res = key.toUpperCase();
		if (!(res.equals("X1") ||  res.equals("X2") || res.equals("Y1") ||  
				res.equals("Y2") || res.equals("Z1") || res.equals("Z2"))) {
			if (res.endsWith("MIN"))
				res = res.charAt(0) + "1";
			else if (res.endsWith("MAX"))
				res = res.charAt(0) + "2";
			else
				res = key;
		}
		return res;
	}

	/**
	 * Value is put into Outer Limits, treated as though it is outer limit
	 */
	public void setOuterLimits(String key, double value) {
		key = translateLimitsKey(key);
		setUserLimits(key, value, true);
	}

	/**
	 * Set all values treated as Outer Limits
	 */
	public void setOuterLimits(Table tbl) {
		for(String key : tbl.getKeys()) {
			setOuterLimits(key, tbl.getD(key));
		}
	}

	public Table getOuterLimits() {
		return outerLimits;
	}

	/**
	 * Only the X and Y outer bounds are returned.
	 */
	public Table getOuterBounds() {
		Table outerBounds = new Table();
		outerBounds.put("X1", orx1);
		outerBounds.put("X2", orx2);
		outerBounds.put("Y1", ory1);
		outerBounds.put("Y2", ory2);
		return outerBounds;
	}

	public double getOuterLimits(String key) {
		return outerLimits.getD(key);
	}

	/**
	 * Value is put into View Limits, treated as though it is view limit
	 */
	public void setViewLimits(String key, double value) {
		key = translateLimitsKey(key);
		setUserLimits(key, value, false);
	}

	/**
	 * Set all values treated as View Limits
	 */
	public void setViewLimits(Table tbl) {
		for(String key : tbl.getKeys()) {
			setViewLimits(key, tbl.getD(key));
		}
	}

	public Table getViewLimits() {
		return viewLimits;
	}

	public double getViewLimits(String key) {
		return viewLimits.getD(key);
	}

	/**
	 * @param outer true to set outer bounds false to set view bounds
	 */
	public void setUserLimits(String key, double value, boolean outer) {
		key = translateLimitsKey(key);
		// X1/Y1 are pushed down and X2/Y2 pushed up by axisBuffer, and Z is left as given. X1=100
		// is stored as 100-1e-12.
		if (key.equals("X1") || key.equals("Y1"))
			value -= axisBuffer;
		else if (key.equals("X2") || key.equals("Y2"))
			value += axisBuffer;
		// An invalid key only produces a warning, and neither table changes.
		if (!(key.equals("X1") ||  key.equals("X2") || key.equals("Y1") ||  
				key.equals("Y2") || key.equals("Z1") || key.equals("Z2")))
			Shell.warning("Invalid bounds identifier [" + key + "]. Must be in X1, X2, Y1, Y2, Z1, Z2, XMIN, XMAX, YMIN, YMAX, ZMIN, or ZMAX.");
		else if (outer)
			outerLimits.put(key,value);
		else
			viewLimits.put(key,value);
	}

	public void removeLimit(String key, boolean outer) {
		key = translateLimitsKey(key);
		if (!(key.equals("X1") ||  key.equals("X2") || key.equals("Y1") ||  
				key.equals("Y2") || key.equals("Z1") || key.equals("Z2")))
			Shell.warning("Invalid bounds identifier [" + key + "]. Must be in X1, X2, Y1, Y2, Z1, Z2, XMIN, XMAX, YMIN, YMAX, ZMIN, or ZMAX.");
		else if (outer)
			outerLimits.remove(key);
		else
			viewLimits.remove(key);
	}

	/**
	 * apply the limit parameters found in the specified text file
	 */
	public void loadLimits(String filename) {
		FileName fnFilename = new FileName(filename, FileName.FNCase.KeepCase);
		TextFile tf = new TextFile(fnFilename);
		Table t = new Table();
		t.fromTextFile(tf);
		loadLimits(t);
	}

	/**
	 * apply the limit parameters found in the simple table
	 */
	public void loadLimits(Table table) {
		if (table == null)
			return;
		Object outerBoundsTbl = table.get("OUTERBOUNDS");
		Object viewLimitsTbl = table.get("VIEWLIMITS");
		// Entries that are not tables are ignored. Outer limits are applied before view limits.
		if (outerBoundsTbl instanceof Table) {
			setOuterLimits((Table) outerBoundsTbl);
			applyUserBounds("OUTER");
		}
		if (viewLimitsTbl instanceof Table) {
			setViewLimits((Table) viewLimitsTbl);
			applyUserBounds("VIEW");
		}
	}

	/**
	 * outputs all the current outer bounds and view (zoom) limits
	 * as a simple table or save a limits table to file.
	 * <p>The following is an example of what can be loaded into 
	 * an MPlot limit applied to another MPlot.
	 * <p><code>
	 * OUTERBOUNDS {"X1=100.0" X2=200.0 Y1=0.04 Y2=0.20}<br>
	 * VIEWLIMITS  {"X1=120.1" X2=180.0 Y1=0.05 Y2=0.15} 
	 * </code>
	 * @see MPlot#getOuterBounds
	 * @see MPlot#getViewLimits
	 * @see Table#fromString
	 * @see #loadLimits
	 */
	public void saveLimits(String filename) {
		// A name without a '.' gets a ".tbl" extension.
		if (filename.indexOf('.') < 0)
			filename = filename + ".tbl";
		Table lt = new Table();
		// Saves the current outer X/Y bounds rather than the outerLimits table, and stores no Z
		// values.
		lt.put("OUTERBOUNDS",getOuterBounds());
		lt.put("VIEWLIMITS",viewLimits);
		FileName fnFilename = new FileName(filename,FileName.FNCase.KeepCase);
		TextFile tf = new TextFile(fnFilename);
		lt.toTextFile(tf);
		Shell.info("Saved OUTERBOUNDS and VIEWLIMITS to: " + tf.getURL());
	}

	public double getOuterXMin() {
		return orx1;
	}

	public double getOuterXMax() {
		return orx2;
	}

	public void setAxisBuffer(double value) {
		axisBuffer = value;
	}
	
	public double getAxisBuffer() {
		return axisBuffer;
	}

	public void setXMin(double r1) {
		// Keeps the current width and records only the X1 view limit. With 10..30, setXMin(50)
		// gives 50..70.
		setXBounds(r1, r1 + rx2 - rx1, true, false);
	}

	public void setX1(double r1) {
		setXMin(r1);
	}

	public void setXMax(double r2) {
		setXBounds(rx1, r2);
	}

	public void setX2(double r2) {
		setXMax(r2);
	}

	/**
	 * For an explanation of bounds, zooming, pan, and related terminology, see Layer.setX
	 */
	public void setXBounds(double r1, double r2) {
		setXBounds(r1, r2, true, true);
	}

	private void setXBounds(double r1, double r2, boolean applyX1, boolean applyX2) {
		// Returns early only when nothing changed. Values of 0 for rx1 and 1 for rx2 are always
		// reapplied.
		if (r1 == rx1 && rx1 != 0)
			if (r2 == rx2 && rx2 != 1)
				return;
		// Reversed arguments are swapped, so rx1 <= rx2 always holds here.
		double tmprx1 = Math.min(r1, r2);
		double tmprx2 = Math.max(r1, r2);
		if (tmprx1 == 0 || !Tolerance.equals(tmprx1, rx1)) {
			rx1 = tmprx1;
			if (applyX1)
				setUserLimits("X1", rx1, false);
		}
		if (tmprx2 == 1 || !Tolerance.equals(tmprx2, rx2)) {
			rx2 = tmprx2;
			if (applyX2)
				setUserLimits("X2",rx2, false);
		}
		checkBounds("RX", true);
		setup();   refresh();
	}

	public double[] getXBounds() {
		double[] xview = new double[2];
		xview[0] = rx1; xview[1] = rx2;
		return xview;
	}

	/**
	 * @deprecated this method has the wrong name use setXBounds instead
	 */
	@Deprecated
	public void setX(double r1, double r2) {
		setXBounds(r1, r2);
	}

	public double getXMin() { return rx1;	}

	public double getX1() { return getXMin(); }

	public double getXMax() { return rx2;	}

	public double getX2() {return getXMax();}

	public void setY1(double r1) {
		setYMin(r1);
	}

	public void setYMin(double r1) {
		// Keeps the current height and records only the Y1 view limit.
		setYBounds(r1, r1 + ry2 - ry1, true, false);
	}

	public void setY2(double r2) {
		setYMax(r2);
	}

	public void setYMax(double r2) {
		setYBounds(ry1, r2);
	}

	/**
	 * @deprecated this method has the wrong name
	 */
	@Deprecated
	public void setY(double r1, double r2) {
		setYBounds(r1, r2);
	}

	/**
	 * For an explanation of bounds, zooming, pan, and related terminology, see Layer.setX
	 */
	public void setYBounds(double r1, double r2) {
		setYBounds(r1, r2, true, true);
	}

	private void setYBounds(double r1, double r2, boolean applyY1, boolean applyY2) {
		if (r1 == ry1 && ry1 != 0)
			if (r2 == ry2 && ry2 != 1)
				return;
		double tmpry1 = Math.min(r1, r2);
		double tmpry2 = Math.max(r1, r2);
		if (tmpry1 == 0 || !Tolerance.equals(tmpry1, ry1)) {
			ry1 = tmpry1; 
			if (applyY1)
				setUserLimits("Y1", ry1, false);
		}
		if (tmpry2 == 1 || !Tolerance.equals(tmpry2, ry2)) {
			ry2 = tmpry2;
			if (applyY2)
				setUserLimits("Y2",ry2, false);
		}
		checkBounds("RY", true);
		setup();   refresh();
	}

	public double[] getYBounds() {
		double[] yview = new double[2];
		yview[0] = ry1; yview[1] = ry2;
		return yview;
	}

	public double getY1() { return getYMin(); }

	public double getYMin() { return ry1; }

	public double getY2() { return getYMax();	}

	public double getYMax() { return ry2;	}

	public double getT1() {	return getTMin();	}

	public double getTMin() {
		double t=ry1;
		Layer lay=getBaseLayer();
		// Uses the base layer's time at the top-left pixel, or ry1 when there is no base layer.
		if (lay!=null) t=lay.getTime(ix1,iy1);
		return t;
	}

	public double getT2() {	return getTMax();	}

	public double getTMax() {
		double t=ry2;
		Layer lay=getBaseLayer();
		// Uses the base layer's time at the bottom-right pixel, or ry2 when there is no base
		// layer.
		if (lay!=null) t=lay.getTime(ix2,iy2);
		return t;
	}

	/**
	 * set the WorldLocation (one to one with the Layer), with samples referenced
	 * from upper left hand corner of layer-0 (the largest territory)
	 * <p>These setX and setY commands automatically call setup() and refresh()
	 */
	public void setXYBounds(double x1, double x2, double y1, double y2) {
		setXYBounds(x1, x2, y1, y2, true);
	}

	/**
	 * set the WorldLocation (one to one with the layer), with samples referenced
	 * from upper left hand corner of layer-0 (the largest territory).
	 * For an explanation of bounds, zooming, pan, and related terminology, see Layer.setX
	 */
	public void setXYBounds(double x1, double x2, double y1, double y2, boolean refresh) {
		double tmprx1 = Math.min(x1, x2);
		double tmprx2 = Math.max(x1, x2);
		double tmpry1 = Math.min(y1, y2);
		double tmpry2 = Math.max(y1, y2);
		double tmprx1ForBounds = tmprx1, tmprx2ForBounds = tmprx2;
		double tmpry1ForBounds = tmpry1, tmpry2ForBounds = tmpry2;
		// In view 14 the stored view limits are clipped to the outer bounds, while rx/ry keep the
		// requested values.
		if (view == 14) {
			tmprx1ForBounds = Math.max(tmprx1ForBounds, orx1);
			tmprx2ForBounds = Math.min(tmprx2ForBounds, orx2);
			tmpry1ForBounds = Math.max(tmpry1ForBounds, ory1);
			tmpry2ForBounds = Math.min(tmpry2ForBounds, ory2);
		}
		if (tmprx1 == 0 || !Tolerance.equals(rx1, tmprx1)) {
			rx1 = tmprx1;
			setUserLimits("X1", tmprx1ForBounds, false);
		}
		if (tmprx2 == 1 || !Tolerance.equals(rx2, tmprx2)) {
			rx2 = tmprx2;
			setUserLimits("X2", tmprx2ForBounds, false);
		}
		if (tmpry1 == 0 || !Tolerance.equals(ry1, tmpry1)) {
			ry1 = tmpry1;
			setUserLimits("Y1", tmpry1ForBounds, false);
		}
		if (tmpry2 == 1 || !Tolerance.equals(ry2, tmpry2)) {
			ry2 = tmpry2;
			setUserLimits("Y2", tmpry2ForBounds, false);
		}
		// Bounds are checked even when refresh is false. Only setup() and refresh() are skipped.
		checkBounds("RX", true);
		checkBounds("RY", true);
		if (refresh) {
			setup();   refresh();
		}
	}

	/**
	 * same as setXYBounds with refresh
	 */
	public void setXY(double x1, double x2, double y1, double y2) {
		setXYBounds(x1, x2, y1, y2, true);
	}

	/**
	 * same as setXYBounds
	 */
	public void setXY(double x1, double x2, double y1, double y2, boolean refresh) {
		setXYBounds(x1, x2, y1, y2, refresh);
	}

	public double[] getXY() {
		return getXYBounds();
	}

	public double[] getXYBounds() {
		double[] nbox = new double[4];
		nbox[0] = rx1;	nbox[1] = rx2;
		nbox[2] = ry1;	nbox[3] = ry2;
		return nbox;
	}

	/**
	 * Clips a grid box to the visible draw area of the current view.
	 * @param gx1 grid minimum X
	 * @param gx2 grid maximum X
	 * @param gy1 grid minimum Y
	 * @param gy2 grid maximum Y
	 * @return the clipped box as {x1,x2,y1,y2}
	 */
	public double[] getXYGrid(double gx1, double gx2, double gy1, double gy2){
		double ax1=rx1;
		double ax2=rx2;
		double ay1=ry1;
		double ay2=ry2;
		// Views 11 and 12 are clamped to whole-world longitude and latitude. View 14 clamps X to
		// the user window orx1..orx2 instead.
		if(view==11 || view==12){
			ax1=Math.max(ax1,-180);
			ax2=Math.min(ax2,180);
			ay1=Math.max(ay1,-90);
			ay2=Math.min(ay2,90);
		} else if(view==14){
			ax1=Math.max(ax1,orx1);
			ax2=Math.min(ax2,orx2);
			ay1=Math.max(ay1,-90);
			ay2=Math.min(ay2,90);
		} else if(view==13){
			// sample the corners and edge midpoints of the drawing area
			Position p=getPosition(ix1,iy1);
			ax1=ax2=p.lon;
			ay1=ay2=p.lat;
			p=getPosition(ix2,iy1);
			ax1=Math.min(ax1,p.lon);
			ax2=Math.max(ax2,p.lon);
			ay1=Math.min(ay1,p.lat);
			ay2=Math.max(ay2,p.lat);
			p=getPosition(ix2,iy2);
			ax1=Math.min(ax1,p.lon);
			ax2=Math.max(ax2,p.lon);
			ay1=Math.min(ay1,p.lat);
			ay2=Math.max(ay2,p.lat);
			p=getPosition(ix1,iy2);
			ax1=Math.min(ax1,p.lon);
			ax2=Math.max(ax2,p.lon);
			ay1=Math.min(ay1,p.lat);
			ay2=Math.max(ay2,p.lat);
			int ixh=(ix1+ix2)/2, iyh=(iy1+iy2)/2;
			p=getPosition(ixh,iy1);
			ax1=Math.min(ax1,p.lon);
			ax2=Math.max(ax2,p.lon);
			ay1=Math.min(ay1,p.lat);
			ay2=Math.max(ay2,p.lat);
			p=getPosition(ixh,iy2);
			ax1=Math.min(ax1,p.lon);
			ax2=Math.max(ax2,p.lon);
			ay1=Math.min(ay1,p.lat);
			ay2=Math.max(ay2,p.lat);
			p=getPosition(ix1,iyh);
			ax1=Math.min(ax1,p.lon);
			ax2=Math.max(ax2,p.lon);
			ay1=Math.min(ay1,p.lat);
			ay2=Math.max(ay2,p.lat);
			p=getPosition(ix2,iyh);
			ax1=Math.min(ax1,p.lon);
			ax2=Math.max(ax2,p.lon);
			ay1=Math.min(ay1,p.lat);
			ay2=Math.max(ay2,p.lat);
			// If the sampled points span more than 180 degrees of longitude, the full -180..180
			// range is used, and Y is opened to 90 or -90 depending on the sign of viewGeo.lat.
			if(ax2-ax1>180){
				ax1=-180;
				ax2=180;
				if(viewGeo.lat>0)
					ay2=90;
				else
					ay1=-90;
			}
		}
		// If the grid and the view do not overlap, a returned minimum can exceed its maximum.
		double gridBox[]=new double[4];
		gridBox[0]=Math.max(gx1,ax1);
		gridBox[1]=Math.min(gx2,ax2);
		gridBox[2]=Math.max(gy1,ay1);
		gridBox[3]=Math.min(gy2,ay2);

		return gridBox;
	}
	/** Set the 'Starting' Z axis value for all Layers without changing the Z range.
	@param r1		value for the 'Starting' Z axis*/
	public void setZ1(double r1){setZMin(r1);}
	/**
	 * Keeps the Z width. For example, with Z at 0..10, setZMin(5) gives 5..15.
	 */
	public void setZMin(double r1){setZBounds(r1,r1+rz2-rz1,true,false);}
	/** Set the 'Ending' Z axis value for all Layers.
	@param r2		ending value for the Z axis of a plot.*/
	public void setZ2(double r2){setZMax(r2);}
	public void setZMax(double r2){setZBounds(rz1,r2,false,true);}
	/** Set the 'Starting' and 'Ending' Z axis values for all Layers.
	@param r1		value for the 'Starting' Z axis
	@param r2		value for the 'Ending' Z axis */
	public void setZBounds(double r1, double r2){setZBounds(r1,r2,true,true);}
	private void setZBounds(double r1, double r2, boolean applyZ1, boolean applyZ2){
		// Sorting the values lets callers pass the bounds in either order.
		double tmprz1=Math.min(r1,r2), tmprz2=Math.max(r1,r2);
		// Z1 and Z2 are always reapplied when the new minimum is 0 or the new maximum is 1, even
		// if the value is unchanged within tolerance.
		if(tmprz1==0 || !Tolerance.equals(rz1,tmprz1)){
			rz1=tmprz1;
			setUserLimits("Z1",rz1,false);
		}
		if(tmprz2==1 || !Tolerance.equals(rz2,tmprz2)){
			rz2=tmprz2;
			setUserLimits("Z2",rz2,false);
		}
		Layer l;
		// The loop starts at 1, so layers.get(0) is left alone. The time-align methods likewise
		// start at 2.
		for (int i=1; i<layers.size(); i++){
			l=(Layer)layers.get(i);
			if(applyZ1)l.setUseMPlotZMin(true);
			if(applyZ2)l.setUseMPlotZMax(true);
		}
		setup();
		refresh();		
	}
	/** @return Zmin, Zmax of the view. */
	public double[] getZBounds(){
		double[] zview=new double[2];
		zview[0] = rz1;
		zview[1] = rz2;
		return  zview;
	}
	/** Set the 'Starting' and 'Ending' Z axis values for all Layers.
	 * @deprecated use 'setZBounds'	
	@param r1		value for the 'Starting' Z axis
	@param r2		value for the 'Ending' Z axis*/
	@Deprecated
	public void setZ(double r1, double r2){ setZBounds(r1,r2); }
	/** @return the 'Starting' Z axis value for the plot. */	
	public double getZ1(){return getZMin();}
	public double getZMin(){return rz1;}
	/** @return the 'Ending' Z axis value for the plot. */	
	public double getZ2(){return getZMax();}
	public double getZMax(){return rz2;}
	public void setTimeAlign(boolean val){
		for(int i=2;i<getLayers().getSize();i++){
			Layer lay=(Layer)getLayers().get(i);
			if(lay!=null)
				lay.setTimeAlign(val);
		}
	}
	public boolean isTimeAlign(){
		// With fewer than three entries there is no layer from index 2 on.
		if(getLayers().getSize()<3){
			return false;
		} else {
			for(int i=2;i<getLayers().getSize();i++){
				Layer lay=(Layer)getLayers().get(i);
				if(lay.isTimeAlign())
					return true;
			}
		}
		return false;
	}
	/** Set axis divisions for this MPlot.
	@param x		Number of divisions on the X axis of a plot.
	@param y		Number of divisions on the Y axis of a plot.
	@param z		Number of divisions on the Z axis of a plot.
	@see #setAxisDiv(int, int, int) */
	public void setDiv(int x, int y, int z) { setAxisDiv(x,y,z); }
	/** Set axis divisions for this MPlot.*/
	public void setAxisDiv(int x, int y, int z) { ndx=x;ndy=y;ndz=z; }
	
	/** Sets the frame size of all Layers in this plot.
	@param frame		Desired frame-size for all Layers in this plot.
	@see #setFrameSize(int) */
	public void setFS(int frame){ setFrameSize(frame); }
	/** Sets the frame size of all Layers in this plot and refreshes it.*/
	public void setFrameSize(int frame){
		Layer lay=getBaseLayer();
		if(lay==null)return;
		for (int i=0; i<layers.size(); i++){   
			lay=(Layer)layers.get(i);
			lay.setFrame(frame);
		}   
		refresh();
	}
	/** Each Layer X Delta is set so that <I>freq</I>
	is the upper limit of the x axis for all layers in the MPlot.
	@param freq		desired upper X value.
	@see #setRXDelta(double) */
    public void setRXD(double freq){ setRXDelta(freq); }
	/** Each Layer X Delta is set so that <I>freq</I>
	is the upper limit of the x axis for all layers in the MPlot.*/
    public void setRXDelta(double freq){
        Layer lay=getBaseLayer();
        if(lay==null)return;
        int frame=lay.frame;
        // The low frame bit is cleared before halving. For example, frame 1024 and freq 500 give
        // an X delta of about 0.244.
        frame&=~1;
        setXDelta(freq/2./frame);
    }
	/** <STRONG>Permanently</STRONG> changes the X start
	of <STRONG>all</STRONG> Layers to the new <I>value</I>.
	<STRONG>NOTE:</STRONG> This method can be very slow!
	@param value		desired <I>value</I>.*/
	public void setXStart(double value){
		if(layers==null){
			Shell.warning("No Layer plotted. Cannot set XStart.");
			return;
		}
		Layer lay=getBaseLayer();
		if(lay==null)return;
		// Unzooming first makes the new bounds apply to the base view and not to a zoom level.
		unzoom(0);
		setXBounds(value,
				value + Math.abs(rx2-rx1),
				true,false);
		for (int i=0; i<layers.size(); i++) {
			lay=(Layer)layers.get(i);
			lay.setXAxis(value,lay.xdelta);
		}	
		refresh();
	}
	/** @return xstart of the base Layer, or NaN if no Layer is plotted
	@see #getXDelta()*/
	public double getXStart(){
		if(layers==null || getBaseLayer()==null){
			Shell.warning("MPlot: No Layer plotted. Cannot get XStart value. Returning NaN");
			return Double.NaN;
		}
		return getBaseLayer().getXStart();
	}
	/** @return xstart at layer # <I>layer</I> in this plot
	@see #getXDelta(int)*/
	public double getXStart(int layer){ return ((Layer)layers.get(layer)).getXStart(); }
	/** <STRONG>Permanently</STRONG> changes the Y start of
	<STRONG>all</STRONG> Layers to the new <I>value</I>.
	<STRONG>NOTE:</STRONG> This method can be very slow!
	@param value		desired <I>value</I>.*/
	public void setYStart(double value) {
		Layer lay=getBaseLayer();
		if(lay==null)return;
		unzoom(0);
		setYBounds(value,
				value + Math.abs(ry2-ry1),
				true,false);
		for (int i=0; i<layers.size(); i++) {   
			lay=(Layer)layers.get(i);
			lay.setYAxis(value,lay.ydelta);
		}   
		refresh();
	}
	/** @return ystart of the base Layer. */
	public double getYStart(){ return getBaseLayer().getYStart(); }
	/** @return ystart at layer number <I>layer</I> in this plot. */
	public double getYStart(int layer){return ((Layer)layers.get(layer)).getYStart();}
	/** <STRONG>Permanently</STRONG> changes the Z start of
	<STRONG>all</STRONG> Layers to the new <I>value</I>.
	<STRONG>NOTE:</STRONG> This method can be very slow!
	@param value		desired <I>value</I>.*/
	public void setZStart(double value) {
		Layer lay=getBaseLayer();
		if(lay==null)return;
		unzoom(0);
		setZMin(value);
		for (int i=0; i<layers.size(); i++) {
			lay=(Layer)layers.get(i);
			lay.zstart=value;
		}
		// This only flags a refresh, whereas setXStart and setYStart redraw at once.
		needRefresh=true;
	} 
	/** @return zstart of the base Layer */
	public double getZStart(){ return getBaseLayer().getZStart();	}
	/** @return zstart at layer number <I>layer</I> in this plot. */
	public double getZStart(int layer){return ((Layer)layers.get(layer)).getZStart();}
	
	/** Set X delta for all layers in this MPlot.
	@note
	Unzooms the plot with unzoom(0) and calls setup().
	@see #setup()
	@param delta		Desired X delta for plot.
	If xstart is negative, the X axis is centered on zero.**/
	public void setXDelta(double delta) {
		Layer lay = getBaseLayer();
		if(lay == null)return;
		unzoom(0);
		int frame=lay.frame;
		frame&=~1;// clear bit for interpolation
		double xd=delta,xs=lay.xstart;
		// A negative xstart centres the axis on zero. For example, with xd=0.5 and frame 1024, xs
		// is -256 and rx2 is 256.
		if(xs<0)xs=-xd*frame/2;
		orx1=rx1 = xs;
		// The right edge uses lay.frame with its low bit intact, unlike the centring above.
		orx2=rx2 = orx1 + xd*lay.frame;
		setup();
		Layer l;
		for(int i=0;i<layers.size();i++){
			l=(Layer)layers.get(i);
			l.setXAxis(xs,xd);
		}
		refresh();
	}
	/** @return the current X delta for the bottom (base) layer in this MPlot. */
	public double getXDelta() { return getBaseLayer().getXDelta(); }
	/** @return the current X delta for layer #<I>layer</I> in this MPlot. */
	public double getXDelta(int layer) { return ((Layer)layers.get(layer)).getXDelta(); }
	/** @see #getZoomBounds(int)
	@return the current zoom bounds for _this_ plot.*/
	public final DragBox getZoomBounds(){ return getZoomBounds(level); }
	/** Retrieves the zoom bounds for a zoom level.
	@param zoomLevel		zoom level.
	@return bounding box coordinates for the zoom region, or null if not available.*/
	public DragBox getZoomBounds(int zoomLevel){
		DragBox boxObj = null;
		if(zoomLevel == level){
			boxObj = new DragBox(rx1, rx2, ry1, ry2);
		}
		else if(zoomLevel >= 0 && (zoomLevel > level)){
			// Each zoom stack entry holds seven doubles, with the X and Y bounds in the first
			// four. The 105-element stack holds 15 entries.
			int i = level*7;
			boxObj = new DragBox(rstk[i+0], rstk[i+1], rstk[i+2], rstk[i+3]);
		}
		return boxObj;
	}
	/** @return current zoom level of this plot.*/
	public int getZoomLevel(){ return level; }
	
	/** Called when the plot is being resized.
	Calls reset(-1), sets up the plot for resizing, and
	then calls refresh().**/
	public void resize() {
		// Any cached label placement is stale after a resize.
		pixelsClaimedByLabels=null;//reset
		reset(-1);
		// resizing is true only for the duration of this setup() call.
		resizing=true;
		setup();
		resizing=false;
		refresh();
		if(MW!=null){
			MW.panel.revalidate();
		}else{
			panel.revalidate();
		}
		if(legend!=null && legend.getCorner()!=null)legend.setCorner(legend.getCorner());
	}
    @Override public void  setup()
    {
        viewer.setup();
        pixelsClaimedByLabels=null;//reset
        ix1=0;ix2=pos.w;
        iy1=0;iy2=pos.h;
        // oarbox is the bottom text row, one character high.
        oarbox.setBounds(0,pos.h-th,pos.w,th);
        if (rhel10Adjust && isPopped()) {
            iy2-=th;
        }
        if(rhel10PoppedPlotDebug){
            System.out.println("MPlot.setup pos:" + pos + " th:" + th);
        }
        /** test to see if we need to consider axes */
        if((axis&1)!=0){
			/** test to see if we need to shorten length of axes due to tick marks */
			if((axis&0xd0)!=0)ix1+=6;
			if((axis&0xd00)!=0)ix2-=6;
			if((axis&0xd000)!=0)iy1+=6;
			if((axis&0xd0000)!=0)iy2-=6;
			if((axis&0x40)!=0)ix1+=tw*4;
	    	if((axis&0x80)!=0)ix1+=th+4;
	    	if((axis&0x400)!=0)ix2-=tw*4;
	    	if((axis&0x800)!=0)ix2-=th;
			if((axis&0x4000)!=0)iy1+=th;
	    	if((axis&0x8000)!=0)iy1+=th;
	    	if((axis&0x40000)!=0)iy2-=th;
	    	if((axis&0x80000)!=0)iy2-=th;
	    	if((readout&4)!=0)iy2-=th;
        }
        // The lengths are taken after the margins, so scaling uses only the inner drawing area.
        ix21=ix2-ix1; iy21=iy2-iy1;
        /** set aspect ratio, except while panning */
        if (!panning) {
        	// setAspect() may change the real bounds, so it must run before the scale factors are
        	// derived.
        	setAspect();
        }
        if(xvy){
            // With xvy the axes swap: Y data runs horizontally and X data runs vertically. Views 7
            // and 8 flip the horizontal direction, and views 6 and 8 flip the vertical one.
            myy=(ix2-ix1)/(ry2-ry1);myb=ix1-ry1*myy;
            if(view==7 || view==8){myy=-myy;myb=ix2-ry1*myy;}
            mxx=(iy1-iy2)/(rx2-rx1);mxb=iy2-rx1*mxx;
            if(view==6 || view==8){mxx=-mxx;mxb=iy1-rx1*mxx;}
        } else {
    		
    		final double p=   0.12;
            if(view==14){
            	// Once the right edge passes 180.12 in view 14, extendedRange is set and is never
            	// cleared in setup().
            	if(rx2>LONGITUDE_DEFAULT_MAX+p && view==14){
            		extendedRange=true;
            	}
            	// Longitude panning in view 14 keeps orx1..orx2 a 360 degree window inside
            	// -180..540. The slack p of 0.12 keeps small overshoots from shifting the view.
            	if(rx1<orx1-p || rx2>orx2+p){
            		if(rx2-rx1<LONGITUDE_RANGE-p){// not zoomed all the way out.
	            			// Example: rx1=-200 and rx2=-100 become 160 and 260, with orx1=160 and
	            			// orx2=520.
	            			if(rx1<LONGITUDE_CONTINUOUS_MIN-p){// below the continuous minimum: shift east by a full range
	            				orx1=rx1+=LONGITUDE_RANGE;
	            				rx2+=LONGITUDE_RANGE;
	            				orx2=rx1+LONGITUDE_RANGE;
	            			} else if(rx2>LONGITUDE_CONTINUOUS_MAX+p){// above the continuous maximum: shift west by a full range
	            				orx2=rx2-=LONGITUDE_RANGE;
	    	            		rx1-=LONGITUDE_RANGE;
	            				orx1=rx2-LONGITUDE_RANGE;
	            			} else if(rx1<orx1-p){// pan w
	            				orx1=rx1;
	            				orx2=orx1+LONGITUDE_RANGE;	            				
	    	            	}  else if(rx2>orx2+p){// pan e
	    	            		orx2=rx2;
	    	                	orx1=orx2-LONGITUDE_RANGE;
	    	            	}
	            	} else {// zoomed outside of current range.
	            		// Zoomed out past the window: the view is wrapped by a full turn so its
	            		// midpoint lies between 0 and 360, and the window is recentred on it. For
	            		// example, midX=-30 becomes 330, giving orx1=150 and orx2=510.
	            		if(orx2-orx1<rx2-rx1-p){
	            			double midX=(rx2+rx1)/2;
	            			if(midX<0){
	            				midX+=LONGITUDE_RANGE;
	            				rx1+=LONGITUDE_RANGE;
	            				rx2+=LONGITUDE_RANGE;
	            			}else if(midX>LONGITUDE_CONTINUOUS_MAX-LONGITUDE_DEFAULT_MAX){
	            				midX-=LONGITUDE_RANGE;
	            				rx1-=LONGITUDE_RANGE;
	            				rx2-=LONGITUDE_RANGE;
	            			}
	            			orx1=midX+LONGITUDE_DEFAULT_MIN;
	            			orx2=midX+LONGITUDE_DEFAULT_MAX;
	            		}
	            	}
            	}
            } 
            // Pixel = value*mxx + mxb. For example, with ix1=50, ix2=450 and rx 0..100, mxx is 4
            // and mxb is 50, so x=25 lands at 150.
            mxx=(ix2-ix1)/(rx2-rx1);mxb=ix1-rx1*mxx;
            // Views 3 and 4 mirror X, and views 2 and 4 mirror Y, by anchoring at the opposite
            // edge.
            if(view==3 || view==4){mxx=-mxx;mxb=ix2-rx1*mxx;}
            // The scale is negative because pixel Y grows downward. With iy 0..300 and ry 0..10,
            // myy is -30 and myb is 300, so y=10 maps to 0.
            myy=(iy1-iy2)/(ry2-ry1);myb=iy2-ry1*myy;
            if(view==2 || view==4){myy=-myy;myb=iy1-ry1*myy;}
        }
        mzz=(iz2-iz1)/(rz2-rz1);mzb=iz1-rz1*mzz;
        formatReadout(0);
        
        /** update scroll parameters */
        double sxm=((rx1+rx2)*0.5-frx1)/(frx2-frx1);/** relative center of the X view within the full X range */
        double sxd=(rx2-rx1)*0.5/(frx2-frx1);/** relative half-width of the X view */
        double sym=((ry1+ry2)*0.5-fry1)/(fry2-fry1);/** relative center of the Y view within the full Y range */
        double syd=(ry2-ry1)*0.5/(fry2-fry1);/** relative half-height of the Y view */
        if(xvy){
            isxd=(int)(syd*ix21);
            isyd=(int)(sxd*iy21);
            if(view==7 || view==8)isx=ix2-(int)(sym*ix21);
            else isx=ix1+(int)(sym*ix21);
            if(view==6 || view==8)isy=iy1+(int)(sxm*iy21);
            else isy=iy2-(int)(sxm*iy21);
        } else {
            isxd=(int)(sxd*ix21);
            isyd=(int)(syd*iy21);
            if(view==3 || view==4)isx=ix2-(int)(sxm*ix21);
            else isx=ix1+(int)(sxm*ix21);
            if(view==2 || view==4)isy=iy1+(int)(sym*iy21);
            else isy=iy2-(int)(sym*iy21);
        }
        // The thumb half-size is never under 10 pixels.
        isxd=Math.max(isxd,10);
        isyd=Math.max(isyd,10);
        scroll=0;
        Layer lay=getBaseLayer();
        // A bar shows only for a paged axis whose user limits differ from the full range. Under
        // xvy the bits swap.
        if(lay!=null && lay.isPaged(1) && (orx1!=frx1 || orx2!=frx2))scroll|=xvy?2:1;
        if(lay!=null && lay.isPaged(2) && (ory1!=fry1 || ory2!=fry2))scroll|=xvy?1:2;
        // Any zoom shows both scroll bars.
        if(level>0 || zoomed)scroll=3;
        // reset runs last so that it sees the new scale factors.
        reset(level);
        if(canvas!=null)canvas.needUpdate();
    }

	public void setAspect() {
		// Snaps the pixel step to a whole fraction or multiple of the base layer's sample step.
		// For example, a step of 2 per sample and 0.6 per pixel gives floor(3.33) = 3, so the
		// pixel step becomes 0.667.
		if ((options & 0x4000) != 0) {
			Layer lay = getBaseLayer();
			if (lay == null)
				return;
			double rdelta = Math.abs(lay.xdelta);
			double pdelta = Math.abs((rx2 - rx1) / (ix2 - ix1));
			double ratio = rdelta / pdelta;
			if (ratio >= 1.0)
				pdelta = rdelta / Math.floor(rdelta / pdelta);
			else
				pdelta = rdelta * Math.floor(pdelta / rdelta + 1.0);
			rx2 = rx1 + (ix2 - ix1) * pdelta * ((rx2 > rx1) ? 1 : -1);
			rdelta = Math.abs(lay.ydelta);
			pdelta = Math.abs((ry2 - ry1) / (iy2 - iy1));
			ratio = rdelta / pdelta;
			if (ratio >= 1.0)
				pdelta = rdelta / Math.floor(rdelta / pdelta);
			else
				pdelta = rdelta * Math.floor(pdelta / rdelta);
			ry2 = ry1 + (iy2 - iy1) * pdelta * ((ry2 > ry1) ? 1 : -1);
		}
		if (view < 9)
			return;


		// Keep latitude safe for mercator projection
		double lat_ry1 = ry1;
		double lat_ry2 = ry2;
		// Aspect is computed in projected units for view 12. The conversion back at the end must
		// stay after every adjustment.
		if (view == 12)
		{
			ry1 = ViewMercader.lat2mer(ry1);
			ry2 = ViewMercader.lat2mer(ry2);
		}


		// Ratio is Y pixels-per-unit over X pixels-per-unit. With 400x200 pixels, X 0..40 and Y
		// 0..10, it is 20/10 = 2.
		double xx = (ix2 - ix1)/(rx2 - rx1);
		double yy = (iy1 - iy2)/(ry2 - ry1);
		double ratio = -yy / xx;
		// A 0/0 ratio becomes 1, so no correction is made. Infinities are clamped, and zero
		// becomes MIN_VALUE so the divisions by ratio below stay finite.
		if(Double.isNaN(ratio))
			ratio = 1.0;
		ratio = Math.max(-Double.MAX_VALUE, ratio);
		ratio = Math.min(Double.MAX_VALUE, ratio);
		if(ratio == 0)
			ratio = Double.MIN_VALUE;

		if(!resizing) {
			// maintain
			if(ratio > 1.01) {
				double d1 = (ry1 + ry2) / 2.0;
				double d2 = (ry2 - ry1) / 2.0;
				ry1 = d1 - d2 * ratio;
				ry2 = d1 + d2 * ratio;
			}
			else if (ratio < 0.99) {
				double d1 = (rx1 + rx2) / 2.0;
				double d2 = (rx2 - rx1) / 2.0;
				rx1 = d1 - d2 / ratio;
				rx2 = d1 + d2 / ratio;
			}
		} else {
			// recompute

			// setup original map
			double outrMap_rx1 = outerLimits.containsKey("X1") ? outerLimits.getD("X1") : frx1;
			double outrMap_rx2 = outerLimits.containsKey("X2") ? outerLimits.getD("X2") : frx2;
			double outrMap_ry1 = outerLimits.containsKey("Y1") ? outerLimits.getD("Y1") : fry1;
			double outrMap_ry2 = outerLimits.containsKey("Y2") ? outerLimits.getD("Y2") : fry2;

			// setup current view
			double vMap_rx1 = viewLimits.containsKey("X1") ? viewLimits.getD("X1") : outrMap_rx1;
			double vMap_rx2 = viewLimits.containsKey("X2") ? viewLimits.getD("X2") : outrMap_rx2;
			double vMap_ry1 = viewLimits.containsKey("Y1") ? viewLimits.getD("Y1") : outrMap_ry1;
			double vMap_ry2 = viewLimits.containsKey("Y2") ? viewLimits.getD("Y2") : outrMap_ry2;

			// check if map fills viewport
			double xFullRange = vMap_rx2 - vMap_rx1;
			double yFullRange = vMap_ry2 - vMap_ry1;
			boolean visibleXAxis = ix2 > ix1;
			boolean xAxisPositive = rx2 > rx1 && visibleXAxis;
			// This is the share of the view width the map covers. A hidden or reversed axis counts
			// as fully filled.
			double xPercentFilled = xAxisPositive ? xFullRange / (rx2 - rx1) : 1.0;
			boolean visibleYAxis = iy2 > iy1;
			boolean yAxisPositive = lat_ry2 > lat_ry1 && visibleYAxis;
			double yPercentFilled = yAxisPositive ? yFullRange / (lat_ry2 - lat_ry1) : 1.0;
			boolean bothAxesVisible = visibleXAxis && visibleYAxis;

			// Within 1% of full counts as full, so near-fits do not trigger a resize.
			if(yPercentFilled > 0.99) yPercentFilled = 1.0;
			if(xPercentFilled > 0.99) xPercentFilled = 1.0;

			boolean yOversized = yPercentFilled < 1.0;
			boolean xOversized = xPercentFilled < 1.0;

			double ratio_y_portion = 1.00;
			double ratio_x_portion = 1.00;
			if( (Math.abs(ratio) > 1.0 + 0.001) && bothAxesVisible) {
				if(ratio < 1 / xPercentFilled) {
					ratio_x_portion = ratio;
					ratio_y_portion = 1.0;

				} else if(ratio >= 1 / xPercentFilled && xPercentFilled > 0) {
					ratio_x_portion = 1 / xPercentFilled;
					ratio_y_portion = (ratio) / xPercentFilled;
				}
			}

			else if(Math.abs(ratio) < 1.0 - 0.001 && bothAxesVisible) {
				if(ratio > yPercentFilled) {
					ratio_y_portion = ratio;
					ratio_x_portion = 1.0;
				}
				else if(ratio < yPercentFilled) {
					ratio_y_portion = yPercentFilled;
					ratio_x_portion = ratio / yPercentFilled;
				}
			}
			else if(!bothAxesVisible || ratio < 0) {
				ratio_x_portion = ratio;
			}

			// resize if the portion of view filled has changed, or the map is expanding
			if(ratio_y_portion > 1.01 || (yOversized && ratio_y_portion < 0.99)){

				double d1 = (ry1 + ry2) / 2.0;
				double d2 = (ry2 - ry1) / 2.0;
				// A zero half-span is replaced so the scaled range is never empty.
				if(d2 == 0)
					d2 = Double.MIN_VALUE;
				ry1 = d1 - d2 * ratio_y_portion;
				ry2 = d1 + d2 * ratio_y_portion;
				// Clamping to half of MAX_VALUE keeps ry2 - ry1 finite.
				ry1 = Math.max(-Double.MAX_VALUE / 2, ry1);
				ry1 = Math.min(Double.MAX_VALUE / 2, ry1);
				ry2 = Math.min(Double.MAX_VALUE / 2, ry2);
				ry2 = Math.max(-Double.MAX_VALUE / 2, ry2);
				// bound check
				if(ry1 <= ory1 && ry2 >= ory2) {
					double margin = ((ory1 - ry1) + (ry2 - ory2)) / 2.0;
					ry1 = ory1 - margin;
					ry2 = ory2 + margin;
				}
			}

			if(ratio_x_portion < 0.99 || (xOversized && ratio_x_portion > 1.01) ) {
				double d1 = (rx1 + rx2) / 2.0;
				double d2 = (rx2 - rx1) / 2.0;
				if(d2 == 0) d2 = Double.MIN_VALUE;
				rx1 = d1 - d2 / ratio_x_portion;
				rx2 = d1 + d2 / ratio_x_portion;
				rx1 = Math.max(-Double.MAX_VALUE / 2, rx1);
				rx1 = Math.min(Double.MAX_VALUE / 2, rx1);
				rx2 = Math.min(Double.MAX_VALUE / 2, rx2);
				rx2 = Math.max(-Double.MAX_VALUE / 2, rx2);
				if(rx1 <= orx1 && rx2 >= orx2) {
					double margin = ((orx1 - rx1) + (rx2 - orx2)) / 2.0;
					rx1 = orx1 - margin;
					rx2 = orx2 + margin;
				}
			}
		}

		if(maxMapOnDragBox && isLatLonView() && dragboxAdjustment){
			shiftMoreLatLonMap();
		}
		// The drag-box flag is cleared on every call, so the shift applies to at most one call.
		dragboxAdjustment = false;

		// Converts back to latitude. This undoes the conversion at the top, so nothing may return
		// between the two.
		if (view == 12) {
			ry1 = ViewMercader.mer2lat(ry1);
			ry2 = ViewMercader.mer2lat(ry2);
		}
	}

	public void configure() {
		new GMenu(this,"MPlot.cfg","View,Scale,CxMode,Axis,Readout,ReadoutExt,Options,Layers",0,0,this);
	}

	public void configure(String menuname) {
		if(menuname.equals("VIEW")) {
			new GMenu(this,"View",
			"YX,iYX,YiX,iYiX,XY,iXY,XiY,iXiY,XYZ,Polar,LatLon,Mercator,Geodetic,LatLonContinuous,3DGraph",
			view,0,this);
		}
		else if (menuname.equals("SCALE")) {
			int gf = 144;
			GDialog gd = new GDialog(null,"ScaleDialog",340,120,"Apply,Submit,Cancel","Apply",0,this);
			// Resizing is held off while widgets are added, then re-enabled before the dialog is
			// attached.
			gd.needsResize = false;
			new GMenu(gd,"Flags   ",
			"AutoMin,AutoMax,MinRange,MaxRange,MinZRange,MaxZRange,NoAverage,ExpandOnly",
			scale,gf|0x400|0x2000|0x40000,this);
			new GValue(gd,"XMin",orx1,-1e37,1e37,1.0,gf|0x40000000,this);
			new GValue(gd,"XMax",orx2,-1e37,1e37,1.0,gf,this);
			new GValue(gd,"YMin",ory1,-1e37,1e37,1.0,gf|0x40000000,this);
			new GValue(gd,"YMax",ory2,-1e37,1e37,1.0,gf,this);
			new GValue(gd,"ZMin",orz1,-1e37,1e37,1.0,gf|0x40000000,this);
			new GValue(gd,"ZMax",orz2,-1e37,1e37,1.0,gf,this);
			new GValue(gd,"ViewXMin",rx1,-1e37,1e37,1.0,gf|0x40000000,this);
			new GValue(gd,"ViewXMax",rx2,-1e37,1e37,1.0,gf,this);
			new GValue(gd,"ViewYMin",ry1,-1e37,1e37,1.0,gf|0x40000000,this);
			new GValue(gd,"ViewYMax",ry2,-1e37,1e37,1.0,gf,this);
			new GValue(gd,"ViewZMin",rz1,-1e37,1e37,1.0,gf|0x40000000,this);
			new GValue(gd,"ViewZMax",rz2,-1e37,1e37,1.0,gf,this);
			new GValue(gd,"MinRange",minRange,0.0,100000.0,1.0,gf|0x40000000,this);
			new GValue(gd,"MaxRange",maxRange,0.0,100000.0,1.0,gf,this);
			new GValue(gd,"ScaleAvg",scaleAvg,0,100,1,gf,this);
			new GMenu(gd,"Force Rescale","TRUE, FALSE",2,gf|0x100|0x2000|0x40000,this);
			// This counts the dialog as an open popup.
			popupCount++;
			gd.needsResize = true;
			gd.addTo(this);
		}

		else if(menuname.equals("CXMODE")) {
			new GMenu(this,"Mode",
			"Mag,Phase,Real,Imag,RnI,RvI,10Log,20Log,X,Y,Z",
			mode,0,this);
		}

		else if(menuname.equals("AXIS")) {
			new GMenu(this,"Axis",
			"Default,Unlabeled,Numbered,Frame,TFrame,BFrame,TRFrame,BRFrame,TLFrame,BLFrame,~Grid,~Show,Modify,~Gridfront,~RotateVals,~AutoRotate,~Timecode",
			0,0,this);
		}

		else if(menuname.equals("AXIS.CFG")) {
			new GMenu(this,"Axis.cfg",
			"Show,Grid,Hscroll,Vscroll,"
			+"Laxis,Ltics,Lnumbers,Llabels,"
			+"Raxis,Rtics,Rnumbers,Rlabels,"
			+"Taxis,Ttics,Tnumbers,Tlabels,"
			+"Baxis,Btics,Bnumbers,Blabels,"
			+"Oaxis,Otics,Onumbers,Olabels,"
			+"gridFront,RotateVals,AutoRotate,TimeCode",
			axis,1024,this);
		}

		else if(menuname.equals("READOUT")) {
			new GMenu(this,"Readout",
			"Show,onStatus,onAxis,onTitle,X,dX,1/X,iX,"
			+"Y,dY,dY/dX,iY,Z,dZ,dZ/dX,iZ,T,dT,1/T,1/dT,"
			+"dRange,ExtPrec,Index,DMS,Units,View,DateString,Scientific,Azimuth,AlwaysDeltas,dRangeUnits>",
			readout,1024,this);
		}
		else if(menuname.equals("READOUTEXT")) {
			String currentList = "Show,Features";
			// Points is listed only with a drawable layer or WMS layers. WMS_level is listed only
			// with WMS layers.
			if(layerDrawable != null || wmsLayerCnt > 0)
				currentList += ",Points";
			if(wmsLayerCnt > 0)
				currentList += ",WMS_level";
			new GMenu(this,"ReadoutExt", currentList, readoutExt,1024,this);
		}

		else if(menuname.equals("OPTIONS")) {
			new GMenu(this,"Options",
			"BStore,Axes,Mark,Contrast,CrossHairs,XCut,YCut,ZCut,"
			+"StillZoom,BlockZoom,Pager,All,Auto2D,DBuffer,NearInt,DragZoom,LimitBounds",
			options,1024,this);
		}

		else if(menuname.equals("LEGEND"))
			createLegend();
		else if(menuname.equals("LAYERS"))
			createLegend();
	}

	public GWidget createLegend()
	{
		// Any existing legend is closed unless its status is -3, then it is replaced.
		if(legend != null)
			if (legend.getStatus() != -3)
				legend.close();
		legend = new GLegend(this,"Legend",this,0,this);
		return legend;
	}

	public GLegend getLegend()
	{
		return legend;
	}

	@Override
	@Deprecated
	public int process(String name,int info,Object data)
	{
		// A status of -2 or 0 is re-evaluated on each message. It becomes 1 once the panel is
		// visible, and a Frame parent also takes focus.
		if(status==-2 || status==0)
		{
			if(isPanelVisible())
			{
				if(parent instanceof Frame)
					getFocus();
				status = 1;
			}
			else
				status = 0;
		}
		return super.process(name,info,data);
	}

	@Override
	public int preprocess(String name, int info, Object data)
	{
		return preprocess(name, info, data, null);
	}

  /**
   * Turns raw mouse input into a plot message and forwards it to mh unless the name ends up as
   * "NOOP". It always returns 1, so the input counts as handled even when nothing is sent.
   */
  public int preprocess(String name, int info, Object data, java.awt.event.MouseEvent e) {
    Object origData = data;
    switch (name) {
    case "BUTTON":
      zmode = 0; // reset zoom mode
      switch (info) {
      case 1: // LMB
        // The button fields are indexes into this list. findButtonAction uses the same list with
        // Parser.find, so both list strings must stay identical.
        name = Parser.get("NONE,MENU,MARK_MESSAGE,UNZOOM", lmbButton);
        MouseEvent meData = (data instanceof MouseEvent ? (MouseEvent) data : null);
        // The previous selection is cleared first, so DESELECT messages go out for the old
        // features before any SELECT for the new ones.
        if (name.equals("MARK_MESSAGE")) {
          // close popups and deselect the features of the previous mark
          closeFeaturePopups();
          sendAllDeselectMessages();
          this.selectedFeatures.clear();
        }
        // Alt+click selects every feature under the pointer, and Ctrl also opens a popup per hit.
        // The break skips pan, reference-point handling and the NONE check, so MARK_MESSAGE is
        // still sent.
        if (name.equals("MARK_MESSAGE") && data instanceof MouseEvent && ((MouseEvent) data).isAltDown()) {
          Point clickPt = meData.getPoint();
          MPoint clickMPt = new MPoint(clickPt.x, clickPt.y);
          for (int i = 0; i < features.size(); i++) {
            Feature thisFeature = (Feature) features.get(i);
            if (thisFeature.isAtPix(clickMPt, -1, -1)) {
              selectedFeatures.add(thisFeature);
              if (((MouseEvent) data).isControlDown()) {
                Image featImage = thisFeature.getPopupImage();
                ImageIcon featIcon = (featImage != null ? new ImageIcon(featImage) : null);
                PopUpHTML featPopup = new PopUpHTML(thisFeature.toTable(), featIcon, this);
                featurePopups.add(featPopup);
              }
            }
          }
          sendAllSelectMessages();
          break;
        }
        if (elasticFeature != null) {
          if (name.equals("MARK_MESSAGE")) {
            this.elasticFeatureSelected = elasticFeature.isAtPosition(this.getPosition(), 0, 0);
            this.needRefresh = true;
          }
        }
        // A click above or below the plot area while a horizontal scrollbar is on becomes a pan.
        // The amount is the distance from the area centre to the click, and xvy swaps which axis
        // it pans.
        if ((scroll & 1) != 0) {
          if ((py > iy2 || py < iy1)) {
            name = (xvy ? "PANY" : "PANX");
            data = pan2rwc((ix2 + ix1) / 2 - px, 0);
          }
        }
        if ((scroll & 2) != 0) {
          if (px < ix1 || px > ix2) {
            name = (xvy ? "PANX" : "PANY");
            data = pan2rwc(0, (iy2 + iy1) / 2 - py);
          }
        }
        // The bounds are strict, so a click exactly on the plot border leaves the reference point
        // alone. With showDeltas on, every click sets a new reference instead of toggling it off.
        if (px > ix1 && px < ix2 && py > iy1 && py < iy2) {
          if (mm != null && !showDeltas) // toggle the marked reference point
            mm = null;
          else
            mm = this.getPosition().cloneOf();
          formatReadout(0);
        }
        break;
      case 2: // MMB
        name = Parser.get("NONE,MENU,MARK_MESSAGE,UNZOOM", mmbButton);
        if (data instanceof MouseEvent)
          this.setCurrentMMBClickedLocation(((MouseEvent) data).getPoint());
        break;
      case 3: // RMB
        // With double-click zoom on, the right button keeps the name "BUTTON" and is forwarded
        // unmapped.
        if (!dblClickZoom)// if not double click zoom then execute rmb command
          name = Parser.get("NONE,MENU,MARK_MESSAGE,UNZOOM", rmbButton);
        break;
      }

      // The NONE action consumes the click without sending any message.
      if (name.equals("NONE")) return 1; // do nothing
      break;
    case "POINTER":
      if (this.elasticFeatureSelected) {
        this.elasticHandle = ResizeBox.getHandle(elasticFeature, px, py);
        String cursor = ResizeBox.cursorFromHandle(elasticHandle);
        setCursor(cursor);
      }
      break;
    case "DRAGBOX":
      // dragging is -zmode, so -3 means a middle-button pan drag. The drag state below is still
      // reset even though no message is sent.
      if (dragging == -3 && this.view == 14) { // no message for a middle-button drag box in view 14
        name = "NOOP";
      }
      box.reform();
      data = box2rwc(box);
      dragging = 0;
      zmode = 0;
      // A drag on a resize handle is reported as RESIZEBOX. The feature's last pixel box replaces
      // the original data, and info becomes 0 so it is never renamed to ZOOM.
      if (this.elasticHandle != ResizeBox.Handle.NONE) {
        this.elasticHandle = ResizeBox.Handle.NONE;
        data = elasticFeature.toTable();
        if (origData instanceof MBox) {
          origData = new MBox(elasticFeature.ix1Last, elasticFeature.iy1Last,
              elasticFeature.ix2Last - elasticFeature.ix1Last, elasticFeature.iy2Last - elasticFeature.iy1Last);
        }
        name = "RESIZEBOX";
        info = 0;
      }

      else if (view == 13) {
        double[] rwc1 = new double[3];
        double[] rwc2 = new double[3];
        MPoint pix1 = new MPoint(box.x, box.y);
        MPoint pix2 = new MPoint(box.x + box.w, box.y + box.h);
        viewGeo.pix2rwc(pix1, rwc1);
        viewGeo.pix2rwc(pix2, rwc2);
        // The corners are turned into lon/lat through viewGeo. Note the y arguments come in the
        // order rwc2 then rwc1.
        DragBox boxObj = new DragBox(rwc1[0], rwc2[0], rwc2[1], rwc1[1], (double[]) data);
        data = boxObj;// wrapped into a DragBox object for lon lat values
      }

      else {
        DragBox boxObj = new DragBox((double[]) data);
        double top = getPosition(box.x, box.y).t;
        double bot = getPosition(box.x + box.w, box.y + box.h).t;
        boxObj.setT1(top);
        boxObj.setT2(bot);
        // top and bottom depend on the drag direction, so tMin and tMax are sorted here.
        boxObj.setTMin(bot < top ? bot : top);
        boxObj.setTMax(top > bot ? top : bot);
        data = boxObj;
      }
      if (info == 1) name = "ZOOM";
      break;
    case "DRAG":
      // info carries the button in its last two digits. For example, 103 gives button 3.
      int buttNum = (info % 100); // mouse button number
      if (this.elasticFeatureSelected && (buttNum == 1)) {
        if (this.elasticHandle != ResizeBox.Handle.NONE) {
          int isConsumed = ResizeBox.processDrag(elasticFeature, elasticHandle);
          if (isConsumed == 1) return 1;
        }
      }
      // The drag mode is chosen once, on the first drag event, and is kept until DRAGBOX or
      // stopScroll resets zmode.
      if (zmode == 0 && info > 0) {
        boolean dragWhenUnzoomed = (buttNum == 2 && view == 14);
        if (buttNum == 2) // mmb
          zmode = 3;
        else if (buttNum != 2 && (scroll & 1) != 0 && Math.abs(box.y - isxy) < 8 && (isHighHScroll || box.x > isx - isxd) && (isLowHScroll || box.x < isx + isxd))
          zmode = 4; // horiz scroller
        else if (buttNum != 2 && (scroll & 2) != 0 && Math.abs(box.x - isyx) < 8 && (isHighVScroll || box.y > isy - isyd) && (isLowVScroll || box.y < isy + isyd))
          zmode = 5; // vert scroller
        else if (buttNum == 3 && (options & 0x8000) != 0 && (double) box.x / pos.w > 0.8)
          zmode = 9; // zoom nxb
        else if (buttNum == 3 && view == 13)
          zmode = 7; // shift view using gdd
        else if (buttNum == 3 && is3DView())
          zmode = 6; // rotator
        // With no scrollbars in a plain 2D view, only the middle-button drag in view 14 survives.
        // Everything else falls back to a zoom drag.
        if (scroll == 0 && view != 13 && !is3DView() && !dragWhenUnzoomed) zmode = 0;
        // A negative zmode matches no case below, so the message keeps the name DRAG.
        if (zmode == 0) zmode = -info; // zoom mode
        if (zmode != 0) {
          dragging = -zmode;
          // These save the range centre and half-widths and the observer position at drag start,
          // so later steps can work relative to them.
          brx = (rx1 + rx2) / 2; // initialize to default values
          bry = (ry1 + ry2) / 2;
          brxd = (rx2 - rx1) / 2;
          bryd = (ry2 - ry1) / 2;
          viewer.getObserver(bvp); // remember original observer position
        }
      }
      switch (zmode) {
      case 3: // normal
        name = "PANXY";
        data = panb2rwc(box.w, box.h);
        break;
      case 4: // hscroller
        isScrolling = true;
        name = "PANXY";
        data = scroll2rwc(box.w, 0);
        break;
      case 5: // vscroller
        isScrolling = true;
        name = "PANXY";
        data = scroll2rwc(0, box.h);
        break;
      case 6: // rotate observer
        name = "PANOBS";
        data = null;
        // x and y scale the pointer to -1..1 across the plot. z is 1 at the centre and 0 at or
        // beyond the unit circle, so centre drags yaw and pitch while edge drags roll. For
        // example, a 10-pixel move at the centre with a 200-pixel short side gives 180*10/200 = 9
        // degrees of yaw.
        double factor = 1.0 / Math.min(ix21, iy21);
        double x = 2.0 * (px - ix1) / ix21 - 1.0;
        double y = 2.0 * (py - iy1) / iy21 - 1.0;
        double z = Math.max(0.0, 1.0 - Math.sqrt(x * x + y * y));
        nvp[1] = z * 180.0 * (box.x - px) * factor; // yaw
        nvp[2] = z * 180.0 * (py - box.y) * factor; // pitch
        nvp[0] = (z - 1.0) * 180.0 * ((box.x - px) * y + (py - box.y) * x) * factor; // roll
        // The box origin moves to the pointer, so each event rotates only by the motion since the
        // last one.
        box.x = px;
        box.y = py;
        view3D.rotate(nvp);
        break;
      case 7: // shift view using gdd
        name = "PANOBS";
        data = nvp;
        // Dragging the full plot height shifts the view 180 degrees. For example, pos.h 360 gives
        // 0.5 degrees per pixel, measured from the observer position saved at drag start.
        factor = 180.0 / pos.h;
        nvp[0] = bvp[0] - box.w * factor; // lon
        nvp[1] = bvp[1] + box.h * factor; // lat
        nvp[2] = bvp[2];
        break;
      case 9: // zoom
        name = "PANXY";
        // Drag height as a fraction of plot height. For example, a 50-pixel drag on a 200-pixel
        // plot gives 0.25, which is passed as -1.0.
        factor = (double) box.h / Math.abs(iy2 - iy1);
        data = panz2rwc(-4 * factor);
        break;
      }
      break;
    }

    if (mh != null && !name.equals("NOOP")) {
      Table quals = new Table();
      quals.put("ORIG_MSG_DATA", origData); // keep original data
      // Key modifiers are attached only when the original data was a pixel box.
      if (e != null && origData != null && origData instanceof MBox)
        quals.put("MODIFIERS", e.getModifiersEx());
      mh.processMessage(new Message(name, info, data, mh, this, quals));
    }
    return 1;
  }

  private void sendAllDeselectMessages() {
    if (sendSelectMessages && !selectedFeatures.isEmpty()) {
      if (this.mh != null) {
        // Select and deselect messages go to the handler that mh, cast to plot, exposes, not to mh
        // itself.
        MessageHandler mwMsgHandler = ((plot) (this.mh)).getMessageHandler();
        for (Feature selection : selectedFeatures)
          mwMsgHandler.processMessage(new Message("DESELECT", 0, selection.toTable(), mwMsgHandler, this.mh));
      }
    }
  }

  private void sendAllSelectMessages() {
    if (sendSelectMessages && !selectedFeatures.isEmpty()) {
      if (this.mh != null) {
        MessageHandler mwMsgHandler = ((plot) (this.mh)).getMessageHandler();
        for (Feature selection : selectedFeatures)
          mwMsgHandler.processMessage(new Message("SELECT", 0, selection.toTable(), mwMsgHandler, this.mh));
      }
    }
  }

  public void setSelectMessages(String sendSelectMessages) {
    // Any value starting with "t" or "T" enables select messages; anything else disables them.
    setSelectMessages(sendSelectMessages.toLowerCase().startsWith("t"));
  }


  public void setSelectMessages(boolean sendSelectMessages) {
    this.sendSelectMessages = sendSelectMessages;
  }

  protected void stopScroll() {
    isScrolling = false;
    dragging = 0;
    zmode = 0;
  }

  public int processMessage(Message msg) {
    return processMessage(msg, null, null);
  }

  public int processMessage(Message msg, Object msgid, Object parent) {
    switch (msg.name) {
    case "MPLOT.CFG":
      configure(Convert.o2s(msg.data));
      return 1;
    case "VIEW":
      setView(Convert.o2s(msg.data));
      return 1;
    case "AXIS":
      setAxis(Convert.o2s(msg.data));
      return 1;
    case "AXIS.CFG":
      setAxis(msg.info);
      return 1;
    case "MODE":
      setMode(Convert.o2s(msg.data));
      return 1;
    case "SCALE":
      setScale(Convert.o2s(msg.data));
      return 1;
    case "SCALEDIALOG":
      applyScaleValues(Convert.o2t(msg.data));
      return 1;
    case "DRANGEUNITS":
      setDRangeUnits((String) msg.data);
      return 1;
    case "OPTIONS":
      if (setOptions(msg.info))
        refresh();
      return 1;
    case "READOUTEXT":
      if (setReadout(msg.info, READOUT_OPTION_EXT))
        refresh();
      return 1;
    case "READOUT":
      if ("DRANGEUNITS>".equals(msg.data)) {
        new GMenu(this, "dRangeUnits", "M,KM,NMI", dRangeUnits, 0, this);
      }
      else if (setReadout(msg.info, READOUT_OPTION_MAIN))
        refresh();
      return 1;
    case "LEGEND.ALT":
      Layer lay = (Layer) layers.get(Convert.o2s(msg.data));
      if (lay != null)
        lay.configure();
      return 1;
    case "LEGEND":
      lay = (Layer) layers.get(Convert.o2s(msg.data));
      if (lay != null) {
        // A layer with enable bit 4 triggers reset(-1) before bit 1 (shown) is toggled.
        if ((lay.enable & 4) != 0) reset(-1);
        lay.enable ^= 1;
        refresh();
      }
      return 1;
    default:
      return super.processMessage(msg);
    }
  }

  /**
   * The order matters here. A scale change asks for both findRange and useRange. Any changed outer
   * limit then cancels findRange but keeps useRange. Any changed view limit cancels useRange.
   * FORCE RESCALE overrides all of these.
   */
  private void applyScaleValues(Table t) {
    boolean doFindRange = false;
    boolean doUseRange = false;

    int tmpScale = ((GMenu) (t.get("FLAGS"))).getItemIndex();
    if (tmpScale != this.scale) {
      this.scale = tmpScale;
      doFindRange = true;
      doUseRange = true;
    }

    double tmporx1 = Convert.o2d((((GValue) (t.get("XMIN"))).getValue()));
    double tmporx2 = Convert.o2d((((GValue) (t.get("XMAX"))).getValue()));
    double tmpory1 = Convert.o2d((((GValue) (t.get("YMIN"))).getValue()));
    double tmpory2 = Convert.o2d((((GValue) (t.get("YMAX"))).getValue()));
    double tmporz1 = Convert.o2d((((GValue) (t.get("ZMIN"))).getValue()));
    double tmporz2 = Convert.o2d((((GValue) (t.get("ZMAX"))).getValue()));
    double tmprx1 = Convert.o2d((((GValue) (t.get("VIEWXMIN"))).getValue()));
    double tmprx2 = Convert.o2d((((GValue) (t.get("VIEWXMAX"))).getValue()));
    double tmpry1 = Convert.o2d((((GValue) (t.get("VIEWYMIN"))).getValue()));
    double tmpry2 = Convert.o2d((((GValue) (t.get("VIEWYMAX"))).getValue()));
    double tmprz1 = Convert.o2d((((GValue) (t.get("VIEWZMIN"))).getValue()));
    double tmprz2 = Convert.o2d((((GValue) (t.get("VIEWZMAX"))).getValue()));

    if (tmporx1 != this.orx1) {
      this.orx1 = tmporx1;
      setUserLimits("X1", orx1, true);
      doFindRange = false;
      doUseRange = true;
    }
    if (tmporx2 != this.orx2) {
      this.orx2 = tmporx2;
      setUserLimits("X2", orx2, true);
      doFindRange = false;
      doUseRange = true;
    }
    if (tmpory1 != this.ory1) {
      this.ory1 = tmpory1;
      setUserLimits("Y1", ory1, true);
      doFindRange = false;
      doUseRange = true;

    }
    if (tmpory2 != this.ory2) {
      this.ory2 = tmpory2;
      setUserLimits("Y2", ory2, true);
      doFindRange = false;
      doUseRange = true;
    }
    if (tmporz1 != this.orz1) {
      this.orz1 = tmporz1;
      setUserLimits("Z1", orz1, true);
      doFindRange = false;
      doUseRange = true;
    }
    if (tmporz2 != this.orz2) {
      this.orz2 = tmporz2;
      setUserLimits("Z2", orz2, true);
      doFindRange = false;
      doUseRange = true;
    }

    if (tmprx1 != this.rx1) {
      this.rx1 = tmprx1;
      setUserLimits("X1", rx1, false);
      doUseRange = false;
    }
    if (tmprx2 != this.rx2) {
      this.rx2 = tmprx2;
      setUserLimits("X2", rx2, false);
      doUseRange = false;
    }
    if (tmpry1 != this.ry1) {
      this.ry1 = tmpry1;
      setUserLimits("Y1", ry1, false);
      doUseRange = false;
    }
    if (tmpry2 != this.ry2) {
      this.ry2 = tmpry2;
      setUserLimits("Y2", ry2, false);
      doUseRange = false;
    }
    if (tmprz1 != this.rz1) {
      this.rz1 = tmprz1;
      setUserLimits("Z1", rz1, false);
      doUseRange = false;
    }
    if (tmprz2 != this.rz2) {
      this.rz2 = tmprz2;
      setUserLimits("Z2", rz2, false);
      doUseRange = false;
    }

    minRange = Convert.o2d(((GValue) t.get("MINRANGE")).getValue());
    maxRange = Convert.o2d(((GValue) t.get("MAXRANGE")).getValue());
    scaleAvg = Convert.o2l(((GValue) t.get("SCALEAVG")).getValue());

    boolean forceRescale = Convert.o2s(((GMenu) t.get("FORCE RESCALE")).getValue()).equals("TRUE");
    if (forceRescale || doFindRange) findRange();
    if (forceRescale || doUseRange) useRange();
    setup();
    refresh();
  }

  public void refresh() {
    // cancel is raised with needRefresh so a redraw in progress can stop early.
    cancel = true;
    needRefresh = true;
  }

  public boolean setHoldRefresh(String arg) {
    return setHoldRefresh(Parser.mask("Features,Layers,Canvas", arg, holdRefresh));
  }

  public boolean setHoldRefresh(int arg) {
    if (arg != this.holdRefresh) {
      this.holdRefresh = arg;
      return true;
    }
    return false;
  }

  public String getHoldRefresh() {
    String res = Parser.mask2s("Features,Layers,Canvas", this.holdRefresh);
    // mask2s returns "|" when no bit is set.
    if (res.equals("|")) res = "NONE";
    return res;
  }

  public Table getButtonAction() {
    Table tbl = new Table();
    tbl.put("LMB", Parser.get("NONE,MENU,MARK_MESSAGE,UNZOOM", this.lmbButton));
    tbl.put("MMB", Parser.get("NONE,MENU,MARK_MESSAGE,UNZOOM", this.mmbButton));
    tbl.put("RMB", Parser.get("NONE,MENU,MARK_MESSAGE,UNZOOM", this.rmbButton));
    return tbl;
  }

  public void setButtonAction(Table tbl) {
    if (tbl != null) {
      lmbButton = findButtonAction(tbl.getS("LMB"), this.lmbButton, 3);
      mmbButton = findButtonAction(tbl.getS("MMB"), this.mmbButton, 2);
      rmbButton = findButtonAction(tbl.getS("RMB"), this.rmbButton, 4);
    }
  }

  /**
   * A null value keeps the current action and "DEFAULT" restores def. An unknown name throws
   * instead of being ignored.
   */
  private int findButtonAction(String val, int current, int def) {
    int action = current;
    if (val != null) {
      if (val.equalsIgnoreCase("DEFAULT")) {
        action = def;
      } else {
        action = Parser.find("NONE,MENU,MARK_MESSAGE,UNZOOM", val, def);
        if (action < 0)
          throw new MidasException("MPlot: Invalid buttonAction '" + val + "', valid options are 'NONE,MENU,MARK_MESSAGE,UNZOOM'.");
      }
    }
    return action;
  }

  public boolean pantw(Object rtw, int mode) {
    return panTimeWindow(rtw, mode);
  }

	/**
	 * new pan/zoom method for time window
	 * @param rtw new panning/zooming time window: Table-{time1/0,time-width/1}
	 * @return true if may pan/zoom
	 */
	public boolean panTimeWindow(Object rtw, int mode) {
		double t1, t2;
		t1 = Convert.o2d(rtw, 0, 0.0);
		t2 = Convert.o2d(rtw, 1, 1.0);
		Layer ly = getBaseLayer();
		if(ly==null) return false;
		if(!(ly.pf instanceof DataFile)) return false;
		DataFile df=(DataFile)ly.pf;
		
		// If either value is zero, the whole file span is used. Otherwise t1 is snapped onto the
		// sample grid at start + delta*index.
		if(t1!=0.0 && t2!=0.0){
			t1 = df.getStart() + df.getDelta()*df.getIndexAt(t1);
			// A negative width puts the window before the snapped start. For example t1=10, t2=-4
			// gives t1=6, t2=10. A positive width gives t1 to t1+t2.
			if(t2>0.0) t2 = t1+t2;
			else {t1 += t2; t2 = t1 - t2;}
		} else {
			t1 = df.getStart();
			t2 = t1 + df.getDelta()*df.getSize();
		}
		// panning is true only while the bounds are set, and it is cleared on every return path.
		panning = true;
		// For typeClass 2 files, time runs along Y, so the window goes to the Y bounds.
		if (df.typeClass == 2)
			setYBounds(t1, t2);
		else setXBounds(t1, t2);
		panning=false;
		return true;
	}

	/**
	 * new pan/zoom method for both X and Y
	 * @param rxy <code>x1,x2,y1,y2</code> of rectangle in relative coordinates of base layer
	 * @return true if may pan/zoom
	 */
	public boolean panxy(Object rxy, int mode) {
		double x1, x2, y1, y2;
		x1 = Convert.o2d(rxy, 0, rx1);
		x2 = Convert.o2d(rxy, 1, rx2);
		y1 = Convert.o2d(rxy, 2, ry1);
		y2 = Convert.o2d(rxy, 3, ry2);
		panning = true;
		//If visible panning is selected, set the new boundaries:
		if ((options & 0x10000) != 0 && (baseIsLayer2DorImage || isFullMap())) {
			if (baseIsLayer2DorImage) {
				double xPanMin = Math.min(Math.min(orx1, frx1), rx1);
				double xPanMax = Math.max(Math.max(orx2, frx2), rx2);
				double yPanMin = Math.min(Math.min(ory1, fry1), ry1);
				double yPanMax = Math.max(Math.max(ory2, fry2), ry2);
				// A request that reaches or passes a limit on an axis cannot pan that axis. Mode 1
				// is X, 2 is Y and 3 is both, and mode 3 falls back to the other axis.
				boolean noXChange = (x1 <= xPanMin || x2 >= xPanMax);
				boolean noYChange = (y1 <= yPanMin || y2 >= yPanMax);
				if (noXChange) {
					if (mode == 1) {
						panning = false;
						return false; // May not pan along X-axis
					} else if (mode == 3) {
						mode = 2; // If XY, change this to y only
					}
				}
				if (noYChange) {
					if (mode == 2) {
						panning = false;
						return false; // May not pan along Y-axis
					} else if (mode == 3) {
						mode = 1; // If XY, change this to x only
					}
				}
				// Now limit to the pan boundaries
				x1 = Math.max(xPanMin, x1);
				x2 = Math.min(xPanMax, x2);
				y1 = Math.max(yPanMin, y1);
				y2 = Math.min(yPanMax, y2);
			} else if (!isLatLonView()){
				double range_multiple_allowed;
				switch (view) {
				case 9: range_multiple_allowed = 2.5;break;
				case 10: range_multiple_allowed = 2.0; break;
				case 12: range_multiple_allowed = 2.0; break;
				case 13: range_multiple_allowed = 2.7; break;
				case 15: range_multiple_allowed = 1.0; break;
				default : range_multiple_allowed = 1.0; break;
				}
				// An out-of-range axis is left at its current bounds. The allowed span is the full
				// range times a per-view multiple.
				if (x1 < Math.min(frx1 * range_multiple_allowed, rx1) || x2 > Math.min(x2, Math.max(frx2 * range_multiple_allowed, rx2))) {
						x1 = rx1; x2 = rx2;
				}
				if (y1 < Math.min(fry1 * range_multiple_allowed, ry1) || y2 > Math.min(y2, Math.max(fry2 * range_multiple_allowed, ry2))) {
						y1 = ry1; y2 = ry2;
				}			
			} else { // handle the case of a map
				if (view == 11 && (x1 < Math.min(orx1, rx1) || x2 > Math.min(x2, Math.max(orx2, rx2)))) {
					x1 = rx1;
					x2 = rx2;
				}
				if 	(y1 < Math.min(ory1, ry1) || y2 > Math.min(y2, Math.max(ory2, ry2))) {
					y1 = ry1;
					y2 = ry2;
				}
				// Views with view 14, or boxes wider than a full longitude and latitude range, go
				// through adjustBorders.
				if (view == 14 || (x2 - x1 > LONGITUDE_RANGE && y2 - y1 > LATITUDE_RANGE)) {
					double[] convertedValues = adjustBorders(x1, x2, y1, y2);
					x1 = convertedValues[0];
					x2 = convertedValues[1];
					y1 = convertedValues[2];
					y2 = convertedValues[3];
				}
			}
		}
		// Any mode other than 1 or 2 sets both axes.
		if (mode == 1) {
			setXBounds(x1,x2);
		} else if ( mode == 2) {
			setYBounds(y1,y2);
		} else setXYBounds(x1,x2,y1,y2);
		panning = false;
		return true;
	}

	@InternalUseOnly
	public boolean panxy_orig(Object rxy, int mode) {
		double x1, x2, y1, y2;
		x1 = Convert.o2d(rxy, 0, rx1);
		x2 = Convert.o2d(rxy, 1, rx2);
		y1 = Convert.o2d(rxy, 2, ry1);
		y2 = Convert.o2d(rxy, 3, ry2);

		// Check the borders
		if (isStandardView()) {
			if (!isLatLonView()) {
				if (isStandardXYView()) {
					if (x1 < Math.min(frx1, rx1) || x2 > Math.min(x2, Math.max(frx2, rx2))) {
						x1 = rx1; x2 = rx2;
					}
					if (y1 < Math.min(fry1, ry1) || y2 > Math.min(y2, Math.max(fry2, ry2))) {
						y1 = ry1; y2 = ry2;
					}
				} else {
					double range_multiple_allowed;
					switch (view) {
					case 9: range_multiple_allowed = 2.5;break;
					case 10: range_multiple_allowed = 2.0; break;
					case 12: range_multiple_allowed = 2.0; break;
					case 13: range_multiple_allowed = 2.7; break;
					case 15: range_multiple_allowed = 2.0; break;
					default : range_multiple_allowed = 1.0; break;
					}
					if (x1 < frx1*range_multiple_allowed) return false;
					if (x2 > frx2*range_multiple_allowed) return false;
					if (y1 < fry1*range_multiple_allowed) return false;
					if (y2 > fry2*range_multiple_allowed) return false;
				}
			} else { // handle the case of a map
				if (view == 11 && (x1 < Math.min(orx1, rx1) || x2 > Math.min(x2, Math.max(orx2, rx2)))) {
					x1 = rx1;
					x2 = rx2;
				}
				if 	(y1 < Math.min(ory1, ry1) || y2 > Math.min(y2, Math.max(ory2, ry2))) {
					y1 = ry1;
					y2 = ry2;
				}
				if (view == 14 || (x2 - x1 > LONGITUDE_RANGE && y2 - y1 > LATITUDE_RANGE)) {
					double[] convertedValues = adjustBorders(x1, x2, y1, y2);
					x1 = convertedValues[0];
					x2 = convertedValues[1];
					y1 = convertedValues[2];
					y2 = convertedValues[3];
				}
			}
		}
		if (mode == 1) {
			setXBounds(x1,x2);
		} else if ( mode == 2) {
			setYBounds(y1,y2);
		} else setXYBounds(x1,x2,y1,y2);

		return true;
	}

	/**
	 * pan/zoom X direction only
	 * @param rx <code>x1,x2</code> of rectangle in relative coordinates of base layer
	 * @return true if may pan/zoom
	 */
	public boolean panx(Object rx){
		double x1, x2;
		x1 = Convert.o2d(rx, 0, rx1);
		x2 = Convert.o2d(rx, 1, rx2);
		panning = true;
		setXBounds(x1, x2);
		panning = false;
		return true;
	}

	/**
	 * pan/zoom Y direction only
	 * @param ry <code>y1,y2</code> of rectangle in relative coordinates of base layer
	 * @return true if may pan/zoom
	 */
	public boolean pany(Object ry){
		double y1, y2;
		y1 = Convert.o2d(ry, 0, ry1);
		y2 = Convert.o2d(ry, 1, ry2);
		panning = true;
		setYBounds(y1, y2);
		panning = false;
		return true;
	}

	/**
	 * pan by setting the observer of the viewer
	 * @param arg observer values
	 * @return result of setting the observer
	 */
	public boolean panobs(Object arg){
		// The view is reset before the new observer is applied.
		reset(-1);
		return viewer.setObserver(Convert.o2da(arg));
	}

	// converts a box in pixels to real world coordinates
	private double[] box2rwc(MBox box) {
		double[] nbox = new double[4];
		// With xvy set, getrx reads the y pixel, so the corners map across axes.
		nbox[0] = getrx(box.x, box.y); // x1
		nbox[1] = getrx(box.x + box.w, box.y + box.h); // x2
		nbox[2] = getry(box.x, box.y); // y1
		nbox[3] = getry(box.x + box.w, box.y + box.h); // y2

		return nbox;
	}

	private double[] panb2rwc(int dx, int dy) {
		double
		drx, dry;
		double[]
		   nbox= new double[4];
		if (xvy) {
			// if rpos in vertical (x) direction on screen:
			drx= -(double)dy/mxx; dry= -(double)dx/myy;
		} else {
			// if rpos in horizontal (x) direction on screen:
			drx= -(double)dx/mxx; dry= -(double)dy/myy;
		}
		// The result is centred on the stored centre brx,bry moved by the drag, with half widths
		// brxd,bryd.
		nbox[0]= brx+ drx- brxd;
		nbox[1]= brx+ drx+ brxd;
		nbox[2]= bry+ dry- bryd;
		nbox[3]= bry+ dry+ bryd;
		return nbox;
	}

	private double[] scroll2rwc(int dx, int dy) {
		double[] nbox = new double[4];
		// Scroll steps grow as the view narrows. With dx=10, mxx=2 and fx=0.5, drx is 10 rather
		// than 5.
		double fx = (rx2 - rx1) / (frx2 - frx1); // current range relative to full range
		double fy = (ry2 - ry1) / (fry2 - fry1); // current range relative to full range
		double drx, dry;
		if (xvy) {
			// if rpos in vertical (x) direction on screen:
			drx = dy / (mxx * fx);
			dry = dx / (myy * fy);
		} else {
			// if rpos in horizontal (x) direction on screen:
			drx = dx / (mxx * fx);
			dry = dy / (myy * fy);
		}
		nbox[0] = brx + drx - brxd;
		nbox[1] = brx + drx + brxd;
		nbox[2] = bry + dry - bryd;
		nbox[3] = bry + dry + bryd;
		//Check if there are extremes for non-essential panning
		if ((options & 0x10000) != 0 && (baseIsLayer2DorImage || isFullMap())) {
			double minX = Math.min(Math.min(frx1, orx1), rx1);
			double maxX = Math.max(Math.max(frx2, orx2), rx2);
			double minY = Math.min(Math.min(fry1, ory1), ry1);
			double maxY = Math.max(Math.max(fry2, ory2), ry2);
			// Clamping shifts the box back inside the limits and keeps its current width, so
			// scrolling never resizes the view.
			if (nbox[0]< minX) {
				nbox[0] = minX;
				nbox[1] = minX + (rx2 - rx1);
			} else if (nbox[1] > maxX) {
				nbox[1] = maxX;
				nbox[0] = maxX - (rx2 - rx1);
			}
			if (nbox[2] < minY) {
				nbox[2] = minY;
				nbox[3] = minY + (ry2 - ry1);
			} else if (nbox[3] > maxY) {
				nbox[3] = maxY;
				nbox[2] = maxY - (ry2 - ry1);
			}
		}
		return nbox;
	}

	private double[] pan2rwc(int dx, int dy) {
		double drx, dry;
		double[] nbox = new double[4];
		if (xvy) {
			// if rpos in vertical (x) direction on screen:
			drx = - (double) dy / mxx;
			dry = - (double) dx / myy;
		} else {
			// if rpos in horizontal (x) direction on screen:
			drx = - (double) dx / mxx;
			dry = - (double) dy / myy;
		}
		nbox[0] = rx1 + drx;
		nbox[1] = rx2 + drx;
		nbox[2] = ry1 + dry;
		nbox[3] = ry2 + dry;
		return nbox;
	}

	private double[] panz2rwc(double factor) {
		double[] nbox = new double[4];
		// positive factor enlarges the box, negative shrinks it
		if (factor > 0)
			factor = 1 + factor;
		else
			factor = 1 / (1 - factor);

		nbox[0] = brx - brxd * factor; // x1
		nbox[1] = brx + brxd * factor; // x2
		nbox[2] = bry - bryd * factor; // y1
		nbox[3] = bry + bryd * factor; // y2
		return nbox;
	}

	private double getrdx() {
		return getrx(px, py) - getrx(box.x, box.y);
	}
	private double getrx() {
		return getrx(px, py);
	}
	public double getrx(int ix, int iy) {
		double dx;
		// With xvy the screen axes swap, so real X comes from the pixel row.
		int i = (xvy) ? iy : ix;

		// A zero scale returns 0 instead of dividing by zero. The mapping is pixel = mxx*r + mxb.
		if (mxx == 0) return 0;
		dx = (i - mxb) / mxx;
		return dx;
	}
	private double getrdy() {
		return getry(px, py) - getry(box.x, box.y);
	}
	private double getry() {
		return getry(px, py);
	}
	public double getry(int ix, int iy) {
		double dy;
		int i = (xvy) ? ix : iy;

		if (myy == 0) return 0;
		// View 12 with a Mercator helper maps the raw iy, whatever xvy is.
		if (view == 12 && viewMerc != null) {
			return viewMerc.iy2ry(iy);
		} else {
			dy = (i-myb)/myy;
		}
		return dy;
	}

	private double[] getrxyz(int px,int py){
		double buf[]= new double[4];
		
		buf[0]= getrx(px,py); buf[1]= getry(px,py);
		// Slot 2 is always 0. Slot 3 holds the base layer time, or 0 when there is no base layer.
		buf[2]=0; buf[3]=0;
		Layer lay= getBaseLayer();
		if(lay != null){
			buf[3]= lay.getTime(px,py);
		}
		
		return buf;
	}

	public boolean isInRange(int x, int y) {
		// The bounds are strict, so pixels on the border are outside.
		return x >ix1 && x < ix2 && y > iy1 && y < iy2;
	}

	private void addMouseWheelListener(){
		if(panel != null) panel.addMouseWheelListener(this);
	}
	
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// eventFilter bit 1 blocks mouse handling. Positive wheel rotation zooms out.
		if (((eventFilter & 1)==0) && mouseWheelZoom) {
			float percent= getZoomPercentage();
			Message msg= new Message("ZOOMIN", 0, Float.valueOf(percent), new Table("{PERCENT="+ percent+"}"));
			if (e.getWheelRotation() > 0) {
				msg.name = "ZOOMOUT";
			} // else ZOOMIN
			mh.processMessage(msg);					
		}
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		if ((eventFilter & 1)!=0) return;
		super.mouseClicked(e);
		clickCount = e.getClickCount();
		if (dblClickZoom) {
			if(clickCount == 1) {
				// Only the first click starts a one-shot timer. A second click inside
				// doubleClickInterval raises clickCount to 2 before the timer fires, so it becomes
				// a double-click. button is read when the timer fires.
				Timer zoomTimer = new Timer(doubleClickInterval, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						checkClickCount(button);
					}
				});
				zoomTimer.setRepeats(false);
				zoomTimer.start();
			}
		} 
	}
	
	private void checkClickCount(int button) {
		// A single right click unzooms. A double left click zooms in and a double right click
		// zooms out, and both then report the new bounds.
		if(clickCount == 1 ) {
			if (button == 3) {
				if (mh != null) mh.processMessage(new Message("UNZOOM",button,null, mh,this));
			}
		} else if (clickCount == 2 && dblClickZoom){
			String msgName;
			if (button == 1) {
				zoomInAtMouse();
				msgName = "DBLCLICKZOOM";
			} else if (button == 3) {
				zoomOutAtMouse();
				msgName = "DBLCLICKUNZOOM";
			} else return;
			Table data = new Table("XMIN=" + rx1 + ", XMAX=" + rx2 + ", YMIN=" + ry1 + ", YMAX=" + ry2);
			if (mh != null) mh.processMessage(new Message(msgName, 0, data));
		}
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		super.keyPressed(e);
		// super.keyPressed runs before the filter, so it sees every key. eventFilter bit 2 blocks
		// only the handling below.
		if ((eventFilter & 2)!=0) return;
		String dir=null;
		float mult=1;
		Message msg= null;
		String text = KeyEvent.getKeyText(keycode).toUpperCase();
		// Key text is compared in upper case.
		if (text.equals(keyMap.getS("LEFT"))) dir = "LEFT";
		else if (text.equals(keyMap.getS("RIGHT"))) dir = "RIGHT";
		else if (text.equals(keyMap.getS("UP"))) dir = "UP";
		else if (text.equals(keyMap.getS("DOWN"))) dir = "DOWN";
		else if (text.equals(keyMap.getS("PAGEUP"))) {dir=  "UP";mult=zoomMult;}
		else if (text.equals(keyMap.getS("PAGEDOWN"))) {dir=  "DOWN";mult=zoomMult;}
		else if (text.equals(keyMap.getS("HOME"))) {dir=  "LEFT";mult=zoomMult;}
		else if (text.equals(keyMap.getS("END"))) {dir=  "RIGHT";mult=zoomMult;}
		// Arrow keys step the zoom by zoomAdjust. Page and Home/End keys step it by
		// zoomAdjust*zoomMult, which is 0.5 with the defaults.
		if (dir != null) {
			adjustZoom(dir,zoomAdjust*mult);
			return;
		} if (text.equals(keyMap.getS("IN")) || text.equals(keyMap.getS("ADD")) || text.equals(keyMap.getS("PLUS"))) {
			msg= new Message("ZOOMIN", 0, Float.valueOf(getZoomPercentage()), new Table("{PERCENT="+ getZoomPercentage()+"}"));
		} else if (text.equals(keyMap.getS("OUT")) || text.equals(keyMap.getS("MINUS"))  || text.equals(keyMap.getS("SUBTR"))) {
			msg= new Message("ZOOMOUT", 0, Float.valueOf(getZoomPercentage()), new Table("{PERCENT="+ getZoomPercentage()+"}"));
		} else if (text.equals(keyMap.getS("XCUT"))) {
			Table data = new Table("{IX=" + px + ", IY=" + py + "}");
			msg = new Message("XCUT",0, data);
		} else if (text.equals(keyMap.getS("YCUT"))) {
			Table data = new Table("{IX=" + px + ", IY=" + py + "}");
			msg = new Message("YCUT",0, data);
		} else if (text.equals("X")) {
			Table data = new Table("{IX=" + px + ", IY=" + py + "}");
			msg = new Message("XCUT",0, data);
		} else if (text.equals("Y")) {
			Table data = new Table("{IX=" + px + ", IY=" + py + "}");
			msg = new Message("YCUT",0, data);
		}
		if (msg != null) mh.processMessage(msg);
	}

	public void setKeyMapTable(Table tab) {
		// A fresh table is built each time, so keys left out of tab return to their defaults.
		keyMap= new Table();
		if (tab == null) tab = new Table();
		//Check null if only one key has been changed.
		keyMap.put("LEFT", tab.getS("LEFT",KeyEvent.getKeyText(KeyEvent.VK_LEFT)).toUpperCase());
		keyMap.put("RIGHT", tab.getS("RIGHT",KeyEvent.getKeyText(KeyEvent.VK_RIGHT)).toUpperCase());
		keyMap.put("UP", tab.getS("UP",KeyEvent.getKeyText(KeyEvent.VK_UP)).toUpperCase());
		keyMap.put("DOWN", tab.getS("DOWN",KeyEvent.getKeyText(KeyEvent.VK_DOWN)).toUpperCase());
		// IN and ADD share the same default key, as do OUT and SUBTR.
		keyMap.put("IN", tab.getS("IN",KeyEvent.getKeyText(KeyEvent.VK_ADD)).toUpperCase());
		keyMap.put("PLUS", tab.getS("PLUS",KeyEvent.getKeyText(KeyEvent.VK_EQUALS)).toUpperCase());
		keyMap.put("ADD", tab.getS("ADD",KeyEvent.getKeyText(KeyEvent.VK_ADD)).toUpperCase());
		keyMap.put("OUT", tab.getS("OUT",KeyEvent.getKeyText(KeyEvent.VK_SUBTRACT)).toUpperCase());
		keyMap.put("MINUS", tab.getS("MINUS",KeyEvent.getKeyText(KeyEvent.VK_MINUS)).toUpperCase());
		keyMap.put("SUBTR", tab.getS("SUBTR",KeyEvent.getKeyText(KeyEvent.VK_SUBTRACT)).toUpperCase());
		keyMap.put("PAGEUP", tab.getS("PAGEUP",KeyEvent.getKeyText(KeyEvent.VK_PAGE_UP)).toUpperCase());
		keyMap.put("HOME", tab.getS("HOME",KeyEvent.getKeyText(KeyEvent.VK_HOME)).toUpperCase());
		keyMap.put("END", tab.getS("END",KeyEvent.getKeyText(KeyEvent.VK_END)).toUpperCase());
		keyMap.put("PAGEDOWN", tab.getS("PAGEDOWN",KeyEvent.getKeyText(KeyEvent.VK_PAGE_DOWN)).toUpperCase());
		// XCUT and YCUT have no default and are stored only when given.
		String xcut = tab.getS("XCUT");
		String ycut = tab.getS("YCUT");
		if (xcut!=null) keyMap.put("XCUT", xcut.toUpperCase());
		if (ycut!=null) keyMap.put("YCUT", ycut.toUpperCase());
	}
	
	/**
	 * Zoom in around current position
	 * @return true if possible
	 */
	public boolean zoomInAtMouse() {
		Position p = getPosition(px, py);
		return zoomInOutAtPoint(p.x, p.y, zoomAdjust);
	}
	
	/**
	 * Zoom in around point
	 * @return true if possible
	 */
	public boolean zoomInAtPoint( double x, double y, float percent) {
		percent = checkZoomPercent(percent);
		return	zoomInOutAtPoint(x, y, percent);
	}
	
	/**
	 * Zoom out around current position
	 * @return true if possible
	 */
	public boolean zoomOutAtMouse() {
		Position p = getPosition(px, py);
		// Zooming out uses the reciprocal factor, which is 10 with the default zoomAdjust of 0.1.
		return zoomInOutAtPoint(p.x, p.y, 1 / zoomAdjust);
	}

  /**
   * Zooms out at the given point and using the given percent value and then returns a boolean to tell if zoom was successful
   * @param x Cartesian X coord of the point to zoom around
   * @param y Cartesian Y coord of the point to zoom around
   * @param percent Percent at which to zoom out. Valid values are in the range (0, 1)
   * @return True indicating success.
   */
  public boolean zoomOutAtPoint(double x, double y, float percent){
    percent = checkZoomPercent(percent);
    // zoomInOutAtPoint takes a scale factor, so the percent is inverted. For example 0.5 gives 2,
    // which doubles both extents about (x, y).
    return zoomInOutAtPoint(x, y, 1.0f / percent);
  }

  /**
   * Helper function
   * Centers the view on the given point and scales the current view extents by the given factor.
   * @param x Cartesian X coordinate of the point that represents the center for the new zoomed area
   * @param y Cartesian Y coordinate of the point that represents the center for the new zoomed area
   * @param percent Factor by which the view extents are scaled.
   * @return True indicating success.
   */
  private boolean zoomInOutAtPoint(double x, double y, float percent){
    // Unlike zoomInOut, this pushes nothing onto rstk and leaves level and zoomed untouched.
    double oldXDelta = rx2 - rx1;
    double oldYDelta = ry2 - ry1;

    double newXDelta, newYDelta;

    newXDelta = oldXDelta*percent;
    newYDelta = oldYDelta*percent;

    rx1 = x - newXDelta / 2.0;
    rx2 = x + newXDelta / 2.0;

    ry1 = y - newYDelta / 2.0;
    ry2 = y + newYDelta / 2.0;

    /* Verify values are in bounds */
    if(rx1 < this.orx1) {
      rx1 = orx1;
    }
    if(rx2 > this.orx2) {
      rx2 = orx2;
    }
    if(ry1 < this.ory1) {
      ry1 = ory1;
    }
    if(ry2 > this.ory2) {
      ry2 = ory2;
    }
    setup();
    refresh();
    return true;
  }

  /**
   * Allows the zoom functionality to be triggered by mouse wheel motions.
   * @param val Boolean; true is on, false is off.
   */
  public void setMouseWheelZoom(boolean val){
    mouseWheelZoom = val;
  }

  /**
   * @return A boolean that tells whether mouse wheel zoom is on or off.
   */
  public boolean getMouseWheelZoom(){
    return mouseWheelZoom;
  }

  /**
   * Allows the zoom functionality to be triggered by a double click.
   * @param val Boolean; true is zoom on, false is zoom off.
   */
  public void setDblClickZoom(boolean val){
    dblClickZoom = val;
  }

  /**
   * @return A boolean that tells whether double click zoom is on or off.
   */
  public boolean getDblClickZoom(){
    return dblClickZoom;
  }


  /**
   * Sets the percentage that arrow keys will adjust the view
   * @param value Between the values 0-1, signifies the percent of view that the arrows will
   *              adjust.
   */
  public void setZoomAdjust(float value){
      zoomAdjust = value;
  }

  /**
   * Returns the percentage that controls how movement with the arrow keys is done
   * @return The float value. By default, the return value will be 0.1
   */
  public float getZoomAdjust(){
      return zoomAdjust;
  }

  /**
   * Returns the percentage used by zoomIn() and zoomOut().
   * @return The value. Valid values are in the range (0, 1].
   */
  public float getZoomPercentage(){
    return zoomPercent;
  }

  /**
   * Sets the percentage used by zoomIn() and zoomOut().
   * Valid values are in the range (0, 1].
   * @param percent The new percentage
   */
  public void setZoomPercentage(float percent){
      if(percent>0 && percent<=1){
          this.zoomPercent = percent;
      }
  }

  /**
   * Sets the value used to multiply the FOOTPRINT to adjust how high the z axis is.
   * @param mult The new multiplier.
   */
  public void setZoomMult(float mult){
      zoomMult = mult;
  }

  /**
   * Returns the multiplier used to control how high the z axis becomes
   * @return The float value
   */
  public float getZoomMult(){
      return zoomMult;
  }

  /**
   * Sets the zoom keep setting.
   * @param keep Set to true to enable, false to disable.
   */
  @InternalUseOnly
  public void setZoomKeep(boolean keep){
    this.zoomKeep = keep;
  }

  /**
   * @return The zoom keep setting.
   */
  @InternalUseOnly
  public boolean getZoomKeep(){
    return this.zoomKeep;
  }

  /**
   * Adjusts the view incrementally by the amount specified by the zoomAdjust default value.
   * The direction of the shift depends on the dir parameter. "UP" and "DOWN" will move the
   * view up and down along the y-axis respectively, while "LEFT" and "RIGHT" will shift it
   * along the x-axis.
   * @param dir String that determines the direction of the pan. Valid inputs are "UP", "DOWN", "LEFT", and "RIGHT".
   * @return A boolean that tells whether the adjustment was successful or not.
   */
  public boolean adjustZoom(String dir){
      float percent = zoomAdjust;
      return adjustZoom(dir, percent);
  }


	/**
   * Adjusts the view incrementally in one of the four main directions (up, down, left, and right)
   * The direction of the shift depends on the dir parameter.
   * "UP" and "DOWN" will move the view up and down along the y-axis respectively, while "LEFT"
   * and "RIGHT" will shift it along the x-axis. Nothing is done when the view is at its outer limits.
   * @param dir String that determines the direction of the pan. Valid inputs are "UP", "DOWN", "LEFT", and "RIGHT".
   * @param percent Float value that determines the amount that the view will be adjusted,
   *                as a fraction of the current view. Valid values are (0, 1).
   * @return A boolean that tells whether the adjustment was successful or not.
   */
  public boolean adjustZoom(String dir, float percent){

      // At full extents the arrow keys do nothing and no PANXY message is sent.
      if(Tolerance.equals(rx1,orx1) && Tolerance.equals(rx2,orx2) &&
              Tolerance.equals(ry1, ory1)&&Tolerance.equals(ry2,ory2)) {
          return false;
      }

      /* Check to make sure percentage is valid */
      percent = checkZoomPercent(percent);

      // The view limits are only copied here. They change only if the PANXY handler applies them.
      double rx1Temp = rx1;
      double rx2Temp = rx2;
      double ry1Temp = ry1;
      double ry2Temp = ry2;

      double rxDelta = rx2-rx1;
      double ryDelta = ry2-ry1;

      double amtX, amtY;
      amtX = rxDelta * percent;
      amtY = ryDelta * percent;

      //UP and DOWN shift the Y limits, LEFT and RIGHT shift the X limits.
      double[] obj = new double[4];
      // The match is case-sensitive. Any other string sends the unchanged limits and still returns
      // true. A null dir throws NullPointerException.
      if(dir.equals("UP")) {
          ry1Temp += amtY;
          ry2Temp += amtY;
      } else if(dir.equals("DOWN")){
          ry1Temp -= amtY;
          ry2Temp -= amtY;
      } else if(dir.equals("LEFT")) {
          rx1Temp -= amtX;
          rx2Temp -= amtX;
      } else if(dir.equals("RIGHT")){
          rx1Temp += amtX;
          rx2Temp += amtX;
      }

      obj[0] = rx1Temp;
      obj[1] = rx2Temp;
      obj[2] = ry1Temp;
      obj[3] = ry2Temp;

      /* Send the new limits as a pan message */
      Message msg = new Message("PANXY", 2, obj);
      // The new limits go through mh.processMessage rather than being written to rx1..ry2 here.
      mh.processMessage(msg);


      return true;
  }

    /**
     * This method assures that LatLon view borders do not cross the actual
     * edges of the map contents. In the continuous longitude view the
     * longitude limits are wrapped instead, keeping the margin between the
     * outer and view X1 limits.
     */
    private double[] adjustBorders(double rx1Temp, double rx2Temp, double ry1Temp, double ry2Temp){
        // Views for which isLatLonView() is false get the requested limits back untouched.
        if(!this.isLatLonView()){
            return new double[]{rx1Temp, rx2Temp, ry1Temp, ry2Temp};
        }
        //Keep variables for the deltas of the current values of the coordinates for the sake of clarity
        //The Temp variables should be treated as variables to be modified and returned as out args
        double rxDelta = this.rx2 - this.rx1;
        double ryDelta = this.ry2 - this.ry1;
        double orxDelta = this.orx2 - this.orx1;
        double oryDelta = this.ory2 - this.ory1;
        // Positive when the view reaches left past orx1. Note that orx1 - margin always equals the
        // current rx1.
        double margin = this.orx1 - this.rx1;
        
        // Outside view 14, each edge is pushed back inside the outer limits while keeping the
        // width. The width is capped at the outer width. Example: outer -180..180, width 60,
        // rx1Temp -200 gives -180..-120.
        if(this.view!=14){
          if (rx1Temp < this.orx1) {
              rx1Temp = this.orx1;
              rx2Temp = rx1Temp + Math.min(orxDelta, rxDelta);
          }
          if (rx2Temp > this.orx2) {
              rx2Temp = this.orx2;
              rx1Temp = rx2Temp - Math.min(orxDelta, rxDelta);
          }
          if (ry1Temp < this.ory1) {
              ry1Temp = this.ory1;
              ry2Temp = ry1Temp + Math.min(oryDelta, ryDelta);
          }

          if (ry2Temp > this.ory2) {
              ry2Temp = this.ory2;
              ry1Temp = ry2Temp - Math.min(oryDelta, ryDelta);
          }
        }
        else{
          // In view 14, a requested width larger than the current one by more than 1e-4 counts as
          // a zoom out. A pan keeps the width and falls through to the branches below.
          if (rx2Temp - rx1Temp > rxDelta + 1e-4) {
            if (rx2Temp > LONGITUDE_CONTINUOUS_MAX ) {
              rx2Temp = rx2Temp -(double) LONGITUDE_RANGE ;
              rx1Temp = rx1Temp  - (double) LONGITUDE_RANGE ;
            } else if (rx1Temp < LONGITUDE_CONTINUOUS_MIN ) {
              rx1Temp = rx1Temp  +(double) LONGITUDE_RANGE ;
              rx2Temp = rx2Temp  +(double) LONGITUDE_RANGE ;
            }
            else{
              // Caps the width at one LONGITUDE_RANGE. Example: -100..400 becomes -100..260.
              rx2Temp = rx1Temp + LONGITUDE_RANGE;
            }
            
            // The outer limits follow the new X1. Slots 0 and 1 of rstk, the full-view X entry,
            // take the view as it was before this change.
            orx1 = rx1Temp ;
            orx2 = rx1Temp+ LONGITUDE_RANGE; 
            rstk[0]=rx1;
            rstk[1]=rx2;
          }
          else if (rx1Temp < this.orx1 - margin) {
            // Since orx1 - margin is the current rx1, this runs on any leftward move. orx1 is
            // wrapped up to at least LONGITUDE_CONTINUOUS_MIN. Example: margin 0, width 60,
            // rx1Temp -200 gives orx1 160, view 160..220, orx2 520.
            orx1 = rx1Temp  + margin;
            while (orx1 < LONGITUDE_CONTINUOUS_MIN  ) {
              orx1 += (double) LONGITUDE_RANGE ;
            }
            rx1Temp = orx1 - margin;
            rx2Temp = (rx1Temp + rxDelta);
            orx2 = orx1+LONGITUDE_RANGE ;
            rstk[0]=rx1Temp;
            rstk[1]=rx2Temp;
          }
          else if (rx2Temp > this.orx2 + margin) {
            // Same as the left case, but wrapping orx2 down to at most LONGITUDE_CONTINUOUS_MAX.
            // Example: margin 0, rx2Temp 560 gives orx2 200 and orx1 -160.
            orx2 = rx2Temp - margin;
            while (orx2 > LONGITUDE_CONTINUOUS_MAX ) {
              orx2 -= (double) LONGITUDE_RANGE ;
            }
            rx2Temp = orx2  + margin;
            rx1Temp = rx2Temp  - rxDelta ;
            orx1 = orx2-LONGITUDE_RANGE ;
            rx2Temp = orx2 + margin;
            rx1Temp = rx2Temp  - rxDelta ;
            rstk[0]=rx1Temp;
            rstk[1]=rx2Temp;
          }
          // Y is not clamped while panning in view 14.
          if (!panning) {
            if (ry1Temp < this.ory1) {
              ry1Temp = this.ory1;
              ry2Temp = ry1Temp + Math.min(oryDelta, ryDelta);
            }
            if (ry2Temp > this.ory2) {
              ry2Temp = this.ory2;
              ry1Temp = ry2Temp - Math.min(oryDelta, ryDelta);
            }
          }
          // Runs after orx1, orx2 and rstk may have changed above.
          setOuterLimits(getOuterBounds());
          setViewLimits(getViewLimits());
        }

        return new double[]{rx1Temp, rx2Temp, ry1Temp, ry2Temp};
    }

    /**
     * Zooms in using the current zoom percentage.
     * @return True if zoom succeeded.
     */
    public boolean zoomIn(){
      return zoomIn(getZoomPercentage());
    }

    /**
     * Zooming in.
     * @param percent Percent at which to zoom at. For example, 0.5 would be 50%.
     *                Valid values are in the range (0, 1).
     * @return True if succeeded.
     */
    public boolean zoomIn(float percent){

      percent = checkZoomPercent(percent);

      // Zoom in!
      percent = 1 - percent;
      return zoomInOut(percent);
    }

    /**
     * Zooms out using the current zoom percentage.
     * @return True if succeeded.
     */
    public boolean zoomOut(){
      return zoomOut(getZoomPercentage());
    }

    /**
     * Helper method for zooming out. A percent of -1 returns to the full view.
     * @param percent Percent at which to zoom out. Valid values are in the range (0, 1).
     * @return True if succeeded, false if already at full view.
     */
    public boolean zoomOut(float percent){

      /* If we are already at full zoom, there is nothing to zoom out to */
      double p = 1e-5;
      // An absolute tolerance of 1e-5 on each of the four limits.
      if(rx1<orx1+p && rx1>orx1-p &&
         rx2<orx2+p && rx2>orx2-p &&
         ry1<ory1+p && ry1>ory1-p &&
         ry2<ory2+p && ry2>ory2-p){
        return false;
      }

      // Checked before checkZoomPercent, which would replace -1 with 0.5.
      if (percent == -1.0F){ // Zoom out full!
        return zoomInOut(percent);
      }

      /* Verify percentage is valid */
      percent = checkZoomPercent(percent);

      // This inverts zoomIn. Example: percent 0.2 gives 1.25 here and 0.8 in zoomIn, and 0.8 *
      // 1.25 = 1.
      percent = 1/(1-percent);
      return zoomInOut(percent);
    }

    /**
     * Instructs the plot to change the view<br>
     * Scales the current view extents by the given factor, centered on the mouse
     * position when enabled and the mouse is inside the view, otherwise on the view center.
     * A factor of -1 returns to the full view.
     * @param percent Factor by which the view extents are scaled.
     * @return True if succeeded.
     */
    private boolean zoomInOut(float percent){

        boolean ok = true;
        double rx1New, rx2New, ry1New, ry2New;

        //If percent is -1, then return to full view.
        if(percent == -1){
            // Restores the level-0 entry and drops all zoom history.
            rx1 = rstk[0];
            rx2 = rstk[1];
            ry1 = rstk[2];
            ry2 = rstk[3];
            rz1 = rstk[4];
            rz2 = rstk[5];

            setViewLimits ("X1",  rx1	);
            setViewLimits ("X2",  rx2	);
            setViewLimits ("Y1",  ry1	);
            setViewLimits ("Y2",  ry2	);
            setViewLimits ("Z1",  rz1	);
            setViewLimits ("Z2",  rz2	);

            zoomed = false;
            setup();

            refresh();

            reset(-1);
            lastLevel = level = 0;
            return true;
        }

        double oldXDelta = Math.abs(rx2 - rx1);
        double oldYDelta = Math.abs(ry2 - ry1);

        double centerX = rx1 + oldXDelta / 2.0;
        double centerY = ry1 + oldYDelta / 2.0;

        //Calculate deltas
        double newXDelta, newYDelta;
        newXDelta = oldXDelta*percent;
        newYDelta = oldYDelta*percent;

        boolean centeringOnMouse = false;
        rx1New = rx1;
        rx2New = rx2;
        ry1New = ry1;
        ry2New = ry2;

        /* Check to see if we should be centering on the mouse position. */
        if(useMousePosition){
          // Pointer screen coordinates minus the panel's screen origin give panel pixels.
          int mousePixelX = (int)MouseInfo.getPointerInfo().getLocation().getX()
                            - panel.getLocationOnScreen().x;
          int mousePixelY = (int)MouseInfo.getPointerInfo().getLocation().getY()
                            - panel.getLocationOnScreen().y;
          Position mousePos = this.getPosition(mousePixelX, mousePixelY);
          // The pointer must lie strictly inside both the view and the outer limits, else the zoom
          // centers on the view.
          centeringOnMouse = mousePos.x > Math.max(orx1, rx1)
                          && mousePos.x < Math.min(orx2, rx2)
                          && mousePos.y > Math.max(ory1, ry1)
                          && mousePos.y < Math.min(ory2, ry2);

          if(centeringOnMouse){
            boolean onLeft, onTop;
            onLeft  = mousePos.x-rx1 < rx2-mousePos.x;
            onTop   = mousePos.y-ry1 < ry2-mousePos.y;

            if(onLeft){ //Close to LEFT
              // Keeps the pointer at the same fraction of the view. Example: view 0..100, pointer
              // 20, factor 0.5 gives 10..60, where 20 is still 20% across.
              rx1New = mousePos.x-percent*(mousePos.x-rx1);
              rx2New = rx1New + newXDelta;
            } else{ //Close to RIGHT
              rx2New = mousePos.x+percent*(rx2-mousePos.x);
              rx1New = rx2New - newXDelta;
            }

            if(onTop){//Close to TOP
              ry1New = mousePos.y-percent*(mousePos.y-ry1);
              ry2New = ry1New + newYDelta;
            } else{//Close to BOTTOM
              ry2New = mousePos.y+percent*(ry2-mousePos.y);
              ry1New = ry2New - newYDelta;
            }
          }
        }
        if(!centeringOnMouse){
          //Center on the view center
          rx1New = centerX - newXDelta / 2.0;
          rx2New = centerX + newXDelta / 2.0;
          ry1New = centerY - newYDelta / 2.0;
          ry2New = centerY + newYDelta / 2.0;
        }

        /* Make sure we don't divide by zero */
        if(ry1New-ry2New!=0 && rx1New-rx2New!=0){
          rx1 = rx1New;
          rx2 = rx2New;
          ry1 = ry1New;
          ry2 = ry2New;

          // Clamps to the level-0 limits, handling both ascending and descending stored order.
          if(rstk[0]<rstk[1]){
            if (rx1 < rstk[0]) { rx1 = rstk[0]; ok = false; }
            if (rx2 > rstk[1]) { rx2 = rstk[1]; ok = false; }
          }
          else{
            if (rx1 > rstk[0]) { rx1 = rstk[0]; ok = false; }
            if (rx2 < rstk[1]) { rx2 = rstk[1]; ok = false; }
          }
          if(rstk[2]<rstk[3]){
            if (ry1 < rstk[2]) ry1 = rstk[2];
            if (ry2 > rstk[3]) ry2 = rstk[3];
          }
          else{
            if (ry1 > rstk[2]) ry1 = rstk[2];
            if (ry2 < rstk[3]) ry2 = rstk[3];
          }

          setViewLimits ("X1",  rx1	);
          setViewLimits ("X2",  rx2	);
          setViewLimits ("Y1",  ry1	);
          setViewLimits ("Y2",  ry2	);

          // Only X clamping clears ok, so a zoom stopped at the X limits returns false and leaves
          // zoomed false.
          zoomed = ok;

          setup();

          refresh();

          return ok;
        }
        // Reached only when a new extent is zero. The view stays as it was.
        return true;
    }

    /**
     * Checks whether the zoom percent is between 1 and 0
     * @param percent The value to check
     * @return The value if it is valid, or a default value of 0.5 if it is not
     */
    private float checkZoomPercent(float percent){
      // The range is exclusive, so a zoomPercent of exactly 1 accepted by setZoomPercentage is
      // replaced by 0.5 here.
      if(percent<=0 || percent>=1){
        Shell.warning("Invalid percentage: " + percent + ". " +
                "ZOOM IN/OUT percentages must be greater than 0 and less than 1. " +
                "Setting to default: " + 0.5);
        percent = 0.5f;
      }
      return percent;
    }

  /** Zooms the plot. </P>
      @param rxy If "rxy" is a DragBox, Data Object or double array, use it as
   * boundary coordinates to zoom on. Otherwise, rxy is coerced to
   * a Table and the table keys XMIN/X1, XMAX/X2, YMIN/Y1, YMAX/Y2 used as coordinates. Keys must
   * be uppercase. Missing keys are replaced by current view limits.
   * </P> @param mode If mode is 1, then only allow the X axis to be
   * zoomed. If mode is 2, then only allow the Y axis to be zoomed.
   * If mode is 0, then all the axes can be zoomed.
   */
  public boolean zoom (Object rxy, int mode) { return zoom (rxy, mode, true); }

  public boolean zoom (Object rxy, int mode, boolean history) {
    double x1 = rx1, x2 = rx2, y1 = ry1, y2 = ry2;
    double lon1 = -180, lon2 = 180;
    double lat1 = -90, lat2 = 90;
    int i, oldView;
    Table tab;

    // rstk has 105 slots, 7 for each of 15 levels. Level 14 uses slots 98 to 104.
    if (level >= 15) return (false);
    // Bit 1 allows X and bit 2 allows Y, so 0 means both.
    if (mode == 0) mode = 3;
    boolean xZoom = (mode & 1) != 0 && true, yZoom = (mode & 2) != 0 && true;
    boolean cutOffZoomToVisibleArea = false;
    
    if (rxy instanceof DragBox) {
      this.dragboxAdjustment = true;
      DragBox dragbox = (DragBox) rxy;
      cutOffZoomToVisibleArea = true;
      if (this.view == 13) {

        x1 = dragbox.getGeoXMin();
        x2 = dragbox.getGeoXMax();
        y1 = dragbox.getGeoYMin();
        y2 = dragbox.getGeoYMax();

        lon1 = dragbox.getXMin();
        lon2 = dragbox.getXMax();
        lat1 = dragbox.getYMin();
        lat2 = dragbox.getYMax();
      } else {
        x1 = dragbox.getXMin();
        x2 = dragbox.getXMax();
        y1 = dragbox.getYMin();
        y2 = dragbox.getYMax();
      }
    }
    else if ((rxy instanceof Data) || (rxy instanceof double[])) {
      // Slots 0 to 3 are X1, X2, Y1, Y2. Missing slots default to the current view.
      x1 = Convert.o2d (rxy, 0, rx1);
      x2 = Convert.o2d (rxy, 1, rx2);
      y1 = Convert.o2d (rxy, 2, ry1);
      y2 = Convert.o2d (rxy, 3, ry2);
      if (this.view == 13) {
        lon1 = Convert.o2d (rxy, 4, -180);
        lon2 = Convert.o2d (rxy, 5, 180);
        // Slot 7 is the lower latitude and slot 6 the upper.
        lat1 = Convert.o2d (rxy, 7, -90);
        lat2 = Convert.o2d (rxy, 6, 90);
      }
    }
    else if ((tab=Convert.o2t(rxy)) != null) {
      // XMIN takes precedence over X1, and likewise for the other keys.
      x1 = tab.getD ("XMIN", tab.getD ("X1", rx1));
      x2 = tab.getD ("XMAX", tab.getD ("X2", rx2));
      y1 = tab.getD ("YMIN", tab.getD ("Y1", ry1));
      y2 = tab.getD ("YMAX", tab.getD ("Y2", ry2));
    }
    
    // Switch views when the requested lon/lat area is small enough
    // and stays away from the map edges
    oldView = this.view;
    // lon1..lat2 only differ from their full-globe defaults when a DragBox or array was given, so
    // a Table never switches views.
    if ( this.view == 13
    				&& (options & 0x1000) != 0 ) {
    	double LIMIT = 15.0,
    			LON_LIMIT = 180 - LIMIT - 2.5,
    			LAT_LIMIT = 90 - LIMIT - 2.5;
    	// Example: LON_LIMIT is 162.5 and LAT_LIMIT is 72.5, so a 10 by 10 box at longitude 170
    	// stays in view 13.
    	if ((Math.abs(lon1-lon2) <= LIMIT)
    					&& (Math.abs(lat1-lat2) <= LIMIT) 
    					&& (!(Math.abs(lon1) > LON_LIMIT))
    					&& (!(Math.abs(lon2) > LON_LIMIT))
    					&& (!(Math.abs(lat1) > LAT_LIMIT))
    					&& (!(Math.abs(lat2) > LAT_LIMIT))) {
    	 // The lon/lat values replace the geo coordinates as the new limits.
    	 setView(12, false);
    	 x1 = lon1; x2 = lon2; y1 = lat1; y2 = lat2;
    	}
    }
    
    // Keep drag box zooms on a lat/lon map within the visible map area
    if (isLatLonView() && cutOffZoomToVisibleArea) {
      // The zoom bounds are the overlap of the view and the outer limits.
      double zoomBoundXMin = Math.max(Math.min(rx1, rx2), Math.min(orx1, orx2));
      double zoomBoundXMax = Math.min(Math.max(rx1, rx2), Math.max(orx1, orx2));
      double zoomBoundYMin = Math.max(Math.min(ry1, ry2), Math.min(ory1, ory2));
      double zoomBoundYMax = Math.min(Math.max(ry1, ry2), Math.max(ory1, ory2));
      // A box wholly outside that overlap is rejected before anything is pushed onto rstk.
      if (xZoom && (x2 < zoomBoundXMin || x1 > zoomBoundXMax) ||
              yZoom && (y2 < zoomBoundYMin || y1 > zoomBoundYMax)) return false;
      else {
          if (level == 0 && view == 14) {
              this.llc_orx1 = this.orx1;
              this.llc_orx2 = this.orx2;
          }
        // Clips the box to the current view as well as to the outer limits.
        x1 = Math.max(x1, Math.max(rx1, orx1));
        x2 = Math.min(x2, Math.min(rx2, orx2));
        y1 = Math.max(y1, Math.max(ry1, ory1));
        y2 = Math.min(y2, Math.min(ry2, ory2));
      }
    }
    
    if (history) {
      lastLevel = level;
      i = level * 7;
      // Slot 0 keeps its stored limits when an unsaved zoom is already in effect at level 0. The
      // view number is always saved.
      if (level > 0 || !zoomed) {
        rstk [i + 0] = rx1; rstk [i + 1] = rx2;
        rstk [i + 2] = ry1; rstk [i + 3] = ry2;
        rstk [i + 4] = rz1; rstk [i + 5] = rz2;
      }
      // oldView is taken before any switch to view 12, so unzoom can restore it.
      rstk [i + 6] = oldView;
      level++;
      lastLevel = level;
    }

    if (xZoom) {
      // min and max make reversed corners give ascending limits.
      rx1 = Math.min (x1, x2);
      rx2 = Math.max (x1, x2);
      setUserLimits ("X1", rx1, false);
      setUserLimits ("X2", rx2, false);
    }

    if (yZoom) {
      ry1 = Math.min (y1, y2);
      ry2 = Math.max (y1, y2);
      setUserLimits ("Y1", ry1, false);
      setUserLimits ("Y2", ry2, false);
    }
    setup();
    
    return (true);
  }
  
  /**
   * Pulls the view back inside the outer limits without changing its width.
   */
  private void shiftMoreLatLonMap() {
    // Deltas for content, minus screen space
    double xRange = rx2 - rx1;
    double yRange = ry2 - ry1;
    double xOuterRange = orx2 - orx1;
    double yOuterRange = ory2 - ory1;
    boolean xRangeNotFull = xRange < xOuterRange,
    				yRangeNotFull = yRange < yOuterRange;

    if (this.view == 11) {
      // Only one side is corrected, and the upper edge is checked first.
      if (xRangeNotFull) {
        if (rx2 > orx2) {
          rx1 = orx2 - xRange;
          rx2 = orx2;
        } else if (rx1 < orx1) {
          rx1 = orx1;
          rx2 = orx1 + xRange;
        }
      } else {
        // A view wider than the outer range is centered on it. Example: outer width 360, view
        // width 400 gives 20 of margin on each side.
        double margin = (xRange - xOuterRange) / 2;
        rx1 = orx1 - margin;
        rx2 = orx2 + margin;
      }
    }

    // Y is adjusted in views 11 and 14. X is adjusted only in view 11.
    if (this.view == 11 || this.view == 14) {
      if (yRangeNotFull) {
        if (ry2 > ory2) {
          ry1 = ory2 - yRange;
          ry2 = ory2;
        } else if (ry1 < ory1) {
          ry1 = ory1;
          ry2 = ory1 + yRange;
        }
      } else {
        double margin = (yRange - yOuterRange) / 2;
        ry1 = ory1 - margin;
        ry2 = ory2 + margin;
      }
    }
  }
  
  /**
   * Restores the view of the previous zoom level.
   * @return True if successful.
   */
  public boolean unzoom(){
    // At level 0 this asks for level -1, which the level check rejects, so it returns false.
    return unzoom(this.level-1);
  }

  /**
   * newlevel must lie between 0 and level-1. A negative value with level above 0 indexes rstk
   * below zero and throws.
   */
  public boolean unzoom(int newlevel){
    return unzoom(newlevel, false);
  }

    private boolean unzoom(int newlevel, boolean doReset){
        //If there are any levels to zoom out to, zoom out, otherwise, exit
        if (level > 0 && level > newlevel) {
          lastLevel = level;
          level = newlevel;
          int i = level*7;
          rx1 = rstk[i + 0]; rx2 = rstk[i + 1];
          ry1 = rstk[i + 2]; ry2 = rstk[i + 3];
          rz1 = rstk[i + 4]; rz2 = rstk[i + 5];
          // View 14 also resets the wrapped outer X limits saved by zoom() when returning to level
          // 0.
          if (this.view == 14) {
              if (level <= 0) {
                  this.rx1 = this.orx1 = llc_orx1;
                  this.rx2 = this.orx2 = llc_orx2;

                  this.ry1 = this.ory1;
                  this.ry2 = this.ory2;
              }
              reset(-1);
          }
          // Cleared before setup() so the restored limits are used.
          viewLimits.clear();

          setup();
          //Restores the saved view if possible, else it just refreshes
          if(!doReset && !setView((int)rstk[i + 6], false)){
            refresh();
          }
          lastLevel = level;
          return true;
        }
        return false;
    }
	
	public void addLayer(String name, Layer layer) {
		layer.setName(name.toUpperCase());
		addLayer(layer);
	}

	public void addLayer(Layer layer) {
		layer.setMPlot(this);
		if (layerDrawable == null && layer instanceof LayerDrawable) {
			layerDrawable = (LayerDrawable) layer;
		}
		String parentName = layer.getGroup();

		// A grouped layer goes inside its parent drawable, not the top-level layers, when the
		// parent is already registered. Otherwise it falls back to top level.
		if (parentName != null && !parentName.isEmpty()) {
			LayerDrawable parent = (LayerDrawable) layers.get(parentName);
			if (parent != null) {
				parent.addDrawable(layer);
				if (baseLayer == null) layer.makeBaseLayer();
			} else {
				addToLayersArray(layer);
			}
		} else {
			addToLayersArray(layer);
		}
		if (!zoomKeep) reset(-1);
		// Units are taken once, from the first base layer that arrives.
		if (!unitsInit && layer.isBaseLayer()) {
			setXYZUnits(layer.getXUnits(), layer.getYUnits(), layer.getZUnits(), true);
			unitsInit = true;
		}
	}

	private void addToLayersArray(Layer lay) {
		layers.put(lay.name, lay);
		if(lay.getClassName().equals("LayerWMS"))
			wmsLayerCnt++;
		if ((baseLayer == null) || (baseLayer != null && baseLayer.name.equals(lay.name))) {
			// A layer becomes the base layer only once at least two layers exist, so the first
			// layer added never becomes base here. This matches findRange skipping layer 0.
			if (layers.size() >= 2) lay.makeBaseLayer();
		}
	}

	public void removeLayer(String name) {
		if (name == null) return;
		String nameUC = name.toUpperCase();
		// The GRID layer cannot be removed.
		if (nameUC.equals("GRID")) return;
		Layer lay = (Layer) layers.get(nameUC);
		// The upper-case name is tried first, then the name exactly as given.
		if (lay == null) {
			lay = (Layer) layers.get(name);// check case sensitive option
		} else {
			name = nameUC;
		}
		// Archived frames are released before the layer is closed.
		if (lay != null && lay.isBaseLayer()) {
			nullArchivedFrames();
		}
		if (lay != null) {
			if("LayerWMS".equals(lay.getClassName()))
				wmsLayerCnt--;
			lay.close();
		}
		if (lay != null && lay.isBaseLayer()) {
			baseLayer = null;
		}
		layers.remove(name);
		if (!zoomKeep) reset(-1);
	}

	@InternalUseOnly
	public void setElasticFeature(Feature feature) {
		// A feature not yet registered is added first. Selection and handle state are cleared
		// either way.
		if (feature != null && features.findKey(feature.getName()) == -1) {
			addFeature(feature);
		}

		elasticFeature = feature;
		elasticFeatureSelected = false;
		this.elasticHandle = ResizeBox.Handle.NONE;
		this.needRefresh = true;

	}

	@InternalUseOnly
	public void clearElasticFeature() {
		this.elasticFeature = null;
		elasticFeatureSelected = false;
		this.elasticHandle = ResizeBox.Handle.NONE;
		this.needRefresh = true;
	}

	@InternalUseOnly
	public void setElasticColor(Object color) {
		this.elasticColor = MidasColor.getColor(color);
	}

	public void addFeature(String name, Feature feature) {
		feature.setName(name.toUpperCase());
		addFeature(feature);
	}

	public void addFeature(Feature feature) {
		Layer featLayer = feature.getLayer();
		if (featLayer == null) {
			String layerName = feature.getLayerName();
			if (layerName != null && !layerName.isEmpty()) {
				Layer lay = (Layer) layers.get(layerName);
				feature.setLayer(lay);
				featLayer = feature.getLayer();
			}
		}
		// Features on a layer that supports features are kept by that layer, not in the plot's
		// features table.
		if ((featLayer != null) && (featLayer.layFeaturesSupport == true)) {
			feature.setPlot(this);
			featLayer.addToLayerFeatures(feature);
		} else {
			Layer lay = getBaseLayer();
			int frames; // frame size of the base layer
			PlotFile pf = null;
			if (lay != null) {
				pf = lay.pf;
			}
			double elems; // variable to hold # of elements in the base layer
			if (lay != null) {
				// warn for a data feature when the frame size is less than the number of elements
				if ((lay.typeClass == 1) && (feature.isType(2)) && (pf != null) && (getOption(2048)) && (lay.frame < lay.pf.getSize())) {
					elems = lay.pf.getSize();
					frames = lay.frame;
					Shell.warning("FrameSize=" + frames + " and No. of Elements=" + elems + ". When using '/ALL' switch, Data Features on Layer 1D plots do not display" + " if frame size is less than number of elements in file. Use '/FS=' to increase frame size greater than " + elems + ", if possible.");
				}
			}
			feature.setPlot(this);
			features.put(feature.getName().toUpperCase(), feature);
		}
		needRefresh = true;
	}


	public void addFeatureToGroup(Feature feature) {
		String groupName = feature.getGroup();
		// A feature without a group name is only warned about and is not grouped.
		if (groupName == null){
			Shell.warning("Feature need group name to added to FeatureGroup "+feature.toString());
		}else if(featureGroups.get(feature.getGroup()) != null){
			featureGroups.addFeatureToGroup(feature, featureGroups.get(feature.getGroup()));
		}else {
			featureGroups.addFeatureToGroup(feature, new FeatureGroup(feature));
		}
	}
	
	@InternalUseOnly
	public void moveFeatureToGroup(String oldGroup, Feature feature){
		featureGroups.moveFeatureToGroup(oldGroup, feature);
	}
	
	@InternalUseOnly
	public void moveAllFeatures(String oldGroup, String newGroup){
		featureGroups.moveAllFeatures(oldGroup, newGroup);
	}
	
	@InternalUseOnly
	public FeatureGroupMap getFeatureGroups() {
		return featureGroups;
	}
	
	public void addFeature(Table tfeats) {
		Table.Iterator ti = tfeats.iterator();
		for (int i = 0; i < ti.size; i++) {
			addFeature((Feature) ti.values[i]);
		}
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	public void removeFeature(String name) {
		// name must not be null. An unknown name returns without a refresh.
		name = name.toUpperCase();
		Feature feature = (Feature) features.get(name);
		if (feature == null) return;
		String groupName = feature.getGroup();
		if (groupName != null && !groupName.isEmpty()) {
			FeatureGroup fg = featureGroups.get(groupName);
			if (fg != null) {
				fg.removeFeature(feature);
				// A group left empty is removed with its last feature.
				if (fg.getSize() == 0) {
					featureGroups.removeFeatureGroup(groupName);
				}
			}
		}
		features.remove(name);
		refresh();
	}

	public void removeAllFeatures() {
		features.clear();
		featureGroups.clear();
		refresh();
	}


	public void loadFeatures(String filename) {
		FileName fnFilename = new FileName(filename, FileName.FNCase.KeepCase);
		TextFile tf = new TextFile(fnFilename);
		Table t = new Table();
		t.fromTextFile(tf);
		loadFeatures(t);
	}

	public void loadFeatures(Table table) {
		Table ft;
		Table.Iterator ti = table.iterator();
		for (int i = 0; i < ti.size; i++) {
			ft = Convert.o2t(ti.values[i]);
			Feature f = new Feature(ft);
			addFeature(f);
		}
	}

	public void saveFeatures(String filename) {
		// The .tbl extension is added only when the name contains no '.' anywhere.
		if (filename.indexOf('.') < 0) filename += ".tbl";
		Table ft = new Table();
		Feature f;
		for (int i = 0; i < features.size(); i++) {
			f = (Feature) features.get(i);
			ft.put(f.getName(), f.toTable());
		}
		FileName fnFilename = new FileName(filename, FileName.FNCase.KeepCase);
		TextFile tf = new TextFile(fnFilename);
		ft.toTextFile(tf);
		Shell.info("Saved FEATURES to: " + tf.getURL());

	}

	public void reset(int n) {
		boolean unzooming = level < lastLevel;
		// A negative n drops every cached image. When unzooming, the slots above the new level up
		// to lastLevel are dropped. Otherwise only slot n is dropped. Slots are indexed by level,
		// so levels must stay below images.length.
		if (n < 0) {
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
			}
		} else if (unzooming) {
			for (int i = lastLevel; i > level; i--) {
				images[i] = null;
			}
		} else {
			images[n] = null;
		}
		dbimage = null;
		if (unzooming && n >= 0 && images[n] != null) {
		}
	}

	public void resetForRefresh() {
		// When options bit 1 is clear, every layer except layer 0 is reset.
		if ((options & 1) == 0) {
			for (int i = 1; i < layers.size(); i++) {
				Layer lay = (Layer) layers.get(i);
				lay.reset();
			}
		}
	}

	boolean doDraw(Drawable d, int drawmode, int flags) {
		if (d == null) return false;

		int en = d.getEnable();
		boolean doit;
		boolean inbs;
		if ((en & 1) == 0) {
			if ((flags & 1) != 0) {
				d.clearNeedRefresh();
			}
			return false;
		}
		doit = true;
		// A drawable is "in bs" only when both options bit 1 and its own enable bit 4 are set.
		// Flag 2 keeps only those drawables, and flag 4 excludes them.
		inbs = ((options & 1) != 0) && ((en & 4) != 0);
		if ((flags & 2) != 0) doit = inbs;
		if ((flags & 4) != 0) doit = !inbs;
		// Flag 8 draws even when the filter rejected the drawable, but the return value still
		// reports the filter result.
		if (((flags & 1) != 0) && (doit || ((flags & 8) != 0))) {
			lastColor = null;
			lastLine = null;
			if (drawmode == 0) d.reset();
			d.draw(drawmode);
		}

		return doit;
	}


	public void findRange() {
		// the first layer is skipped unless it is the only one
		int istart = 1;
		int numLayers = layers.size();
		if ((view == 13) || (numLayers == 1)) {
			istart = 0;
		}
		for (int i = istart; i < numLayers; i++) {
			Layer layer = (Layer) layers.get(i);
			if (doDraw(layer, 0, 0)) {
				layer.rescale();
				if (i == istart) {
					orx1 = layer.x1;
					orx2 = layer.x2;
					ory1 = layer.y1;
					ory2 = layer.y2;
					orz1 = layer.z1;
					orz2 = layer.z2;
				} else {
					if (layer.x1 < orx1) orx1 = layer.x1;
					if (layer.x2 > orx2) orx2 = layer.x2;
					if (layer.y1 < ory1) ory1 = layer.y1;
					if (layer.y2 > ory2) ory2 = layer.y2;
					if (layer.z1 < orz1) orz1 = layer.z1;
					if (layer.z2 > orz2) orz2 = layer.z2;
				}
				layer.findFullRange();
				if (i == istart) {
					frx1 = layer.fx1;
					frx2 = layer.fx2;
					fry1 = layer.fy1;
					fry2 = layer.fy2;
					frz1 = layer.fz1;
					frz2 = layer.fz2;
				} else {
					if (layer.fx1 < frx1) frx1 = layer.fx1;
					if (layer.fx2 > frx2) frx2 = layer.fx2;
					if (layer.fy1 < fry1) fry1 = layer.fy1;
					if (layer.fy2 > fry2) fry2 = layer.fy2;
					if (layer.fz1 < frz1) frz1 = layer.fz1;
					if (layer.fz2 > frz2) frz2 = layer.fz2;
				}
				// With option 0x800 the outer range follows the full range accumulated so far, not
				// each layer's current range.
				if ((options & 0x800) != 0) {
					orx1 = frx1;
					orx2 = frx2;
					ory1 = fry1;
					ory2 = fry2;
					orz1 = frz1;
					orz2 = frz2;
				}
			}
		}
		if (view == 10) {
			// View 10 uses a square range centred on zero, sized by the larger magnitude of the Y
			// limits.
			double r = Math.max(Math.abs(ory1), Math.abs(ory2));
			orx1 = -r;
			orx2 = r;
			ory1 = -r;
			ory2 = r;
		}
	}


	public void useRange() {
		if (view == 13) {
			rx1 = -1.2;
			rx2 = 1.2;
			ry1 = -1.2;
			ry2 = 1.2;
			frx1 = rx1;
			frx2 = rx2;
			fry1 = ry1;
			fry2 = ry2;
		} else if (is3DView()) {
			double h = (view == 15) ? 2.5 : 1.2;
			h = -h;
			rz1 = ry1 = rx1 = h;
			h = -h;
			rz2 = ry2 = rx2 = h;
			if (orz1 <= 0 && orz2 >= 0) {
				double z = Math.max(orz2, -orz1);
				orz1 = -z;
				orz2 = z;
			}
			frx1 = rx1;
			frx2 = rx2;
			fry1 = ry1;
			fry2 = ry2;
			frz1 = rz1;
			frz2 = rz2;

		} else {
			rx1 = orx1;
			rx2 = orx2;
			if (rx1 == rx2) {
				// Equal bounds are widened by the float ULP rounded up to a whole number, so the
				// pad is at least 1. For example, 100 becomes 99..101 and 1e9 gets a pad of 64.
				double xUlp = Math.ceil(Math.ulp((float) rx1));
				rx1 = rx1 - xUlp;
				rx2 = rx2 + xUlp;
			}
			ry1 = ory1;
			ry2 = ory2;
			if (ry1 == ry2) {
				double yUlp = Math.ceil(Math.ulp((float) ry1));
				ry1 = ry1 - yUlp;
				ry2 = ry2 + yUlp;
			}
			rz1 = orz1;
			rz2 = orz2;
			if (rz1 == rz2) {
				double zUlp = Math.ceil(Math.ulp((float) rz1));
				rz1 = rz1 - zUlp;
				rz2 = rz2 + zUlp;
			}
			// Bits 0x8 and 0x4 together clamp the Y span to between minRange and maxRange, keeping
			// ry2 fixed. 0x8 alone forces the span to maxRange below ry2. 0x4 alone forces it to
			// minRange above ry1.
			if ((scale & 0xc) == 12) {
				if (ry2 - ry1 > maxRange) {
					ry1 = ry2 - maxRange;
				}
				if (ry2 - ry1 < minRange) {
					ry1 = ry2 - minRange;
				}
			} else if ((scale & 0xc) == 8) {
				ry1 = ry2 - maxRange;
			} else if ((scale & 0xc) == 4) {
				ry2 = ry1 + minRange;
			}
			if ((scale & 0x20) != 0) {
				rz1 = rz2 - maxRange;
			}
			if ((scale & 0x10) != 0) {
				rz2 = rz1 + minRange;
			}
		}

		//Margins
		rx1 = rx1 - axisBuffer;
		rx2 = rx2 + axisBuffer;

		// keep the longitude range within its bounds
		if (view == 14) {
			// rx1 already includes axisBuffer here, so the shift covers the buffer too. For
			// example, orx1=-200 and orx2=100 shifts by about 20, giving rx1=-180 and
			// rx2=max(120,180)=180.
			if (orx1 < LONGITUDE_CONTINUOUS_MIN) {
				double invalidShift = (LONGITUDE_CONTINUOUS_MIN - rx1);
				rx1 = orx1 = LONGITUDE_CONTINUOUS_MIN;
				rx2 = orx2 = Math.max(rx2 + invalidShift, LONGITUDE_DEFAULT_MAX);
			}
			// Spans wider than LONGITUDE_RANGE are trimmed from the low end, so orx2 is kept.
			if (orx2 - orx1 > LONGITUDE_RANGE) {
				rx1 = orx1 = orx2 - LONGITUDE_RANGE;
			}
		}

		ry1 = ry1 - axisBuffer;
		ry2 = ry2 + axisBuffer;

		// The first six stack entries hold the base view range, which includes the axis margins.
		rstk[0] = rx1;
		rstk[1] = rx2;
		rstk[2] = ry1;
		rstk[3] = ry2;
		rstk[4] = rz1;
		rstk[5] = rz2;
		setup();
	}

	public void applyUserBounds(String type){
		if(type!=null) type = type.toUpperCase();
		boolean changedView = false;
		boolean changedOuter = false;
		// A null type or "ALL" applies both tables, "OUTER" applies outer limits only, and any
		// type starting with "VIEW" applies view limits only. A key that is absent leaves its
		// bound untouched.
		if(type==null || type.equals("ALL") || type.equals("OUTER")){
			if(outerLimits.containsKey("X1")) {
				double tmp = outerLimits.getD("X1");
				if(tmp!=orx1){
					orx1 = tmp;
					changedOuter = true;
					// In view 14 an outer X limit is also written to the range stack and the
					// longitude copies.
					if (view == 14){
						rstk[0] = llc_orx1 = orx1;
					}
				}
			}
			if(outerLimits.containsKey("X2")) {
				double tmp = outerLimits.getD("X2");
				if(tmp!=orx2){
					orx2 = tmp;
					changedOuter = true;
					if (view == 14){
						rstk[1] = orx2;
						rstk[1] = llc_orx2 = orx2;
					}
				}
			}
			if(outerLimits.containsKey("Y1")) {
				double tmp = outerLimits.getD("Y1");
				if(tmp!=ory1){
					ory1 = tmp;
					changedOuter = true;
				}
			}
			if(outerLimits.containsKey("Y2")) {
				double tmp = outerLimits.getD("Y2");
				if(tmp!=ory2){
					ory2 = tmp;
					changedOuter = true;
				}
			}
			if(outerLimits.containsKey("Z1")) {
				double tmp = outerLimits.getD("Z1");
				if(tmp!=orz1){
					orz1 = tmp;
					changedOuter = true;
				}
			}
			if(outerLimits.containsKey("Z2")) {
				double tmp = outerLimits.getD("Z2");
				if(tmp!=orz2){
					orz2 = tmp;
					changedOuter = true;
				}
			}
		}
		if(type==null || type.equals("ALL") || type.startsWith("VIEW")){
			if(viewLimits.containsKey("X1")) {
				double tmp = viewLimits.getD("X1");
				if(tmp!=rx1){
					rx1 = tmp;
					changedView = true;
				}
			}
			if(viewLimits.containsKey("X2")) {
				double tmp = viewLimits.getD("X2");
				if(tmp!=rx2){
					rx2 = tmp;
					changedView = true;
				}
			}
			if(viewLimits.containsKey("Y1")) {
				double tmp = viewLimits.getD("Y1");
				if(tmp!=ry1){
					ry1 = tmp;
					changedView = true;
				}
			}
			if(viewLimits.containsKey("Y2")) {
				double tmp = viewLimits.getD("Y2");
				if(tmp!=ry2){
					ry2 = tmp;
					changedView = true;
				}
			}
			if(viewLimits.containsKey("Z1")) {
				double tmp = viewLimits.getD("Z1");
				if(tmp!=rz1){
					rz1 = tmp;
					changedView = true;
				}
			}
			if(viewLimits.containsKey("Z2")) {
				double tmp = viewLimits.getD("Z2");
				if(tmp!=rz2){
					rz2 = tmp;
					changedView = true;
				}
			}
		}
		// Setup and refresh run only when at least one bound actually changed value.
		if(changedView || changedOuter){
			checkBounds(changedView, changedOuter);
			if(viewLimits != null && !viewLimits.isEmpty()){
				checkNeedTreatAsZoom();
			}
			setup();
			refresh();
		}
	}
	private void checkBounds(boolean warnView, boolean warnOuter){
		checkBounds("RX", warnView);
		checkBounds("RY", warnView);
		checkBounds("ORX", warnOuter);
		checkBounds("ORY", warnOuter);
	}
	private void checkBounds(String dim, boolean warn){
		double offset = 0.01; //1%
		if(dim.equals("RX") && rx1 == rx2){
			if(warn) Shell.warning("View X Min and X Max both set to ["+rx1+"]. Adding 1% of X value to Min and Max.");
			// The pad is 1% of the value, with a floor of 1e-12. For example, 200 becomes
			// 198..202. For zero or negative values only the 1e-12 floor applies, so -50 moves by
			// just 1e-12 on each side.
			rx1 = rx1 - Math.max(1e-12, rx1*offset);
			rx2 = rx2 + Math.max(1e-12, rx2*offset);
		}
		if(dim.equals("RY") && ry1 == ry2){
			if(warn) Shell.warning("View Y Min and Y Max both set to ["+ry1+"]. Adding 1% of Y value to Min and Max.");
			ry1 = ry1 - Math.max(1e-12, ry1*offset);
			ry2 = ry2 + Math.max(1e-12, ry2*offset);
		}
		if(dim.equals("ORX") && orx1 == orx2){
			if(warn) Shell.warning("X Min and X Max both set to ["+orx1+"]. Adding 1% of X value to Min and Max.");
			orx1 = orx1 - Math.max(1e-12, orx1*offset);
			orx2 = orx2 + Math.max(1e-12, orx2*offset);
		}
		if(dim.equals("ORY") && ory1 == ory2){
			if(warn) Shell.warning("Y Min and Y Max both set to ["+ory1+"]. Adding 1% of Y value to Min and Max.");
			ory1 = ory1 - Math.max(1e-12, ory1*offset);
			ory2 = ory2 + Math.max(1e-12, ory2*offset);
		}
	}

	/** Detect zooming without mouse action. */
	private void checkNeedTreatAsZoom() {
		// Only at level 0. Slots 0-6 of rstk take the outer ranges and the view, so a later unzoom
		// can return to them. The level then moves to 1.
		if (level == 0 && viewBoundsLTOuterBounds()) {
			rstk[0] = orx1; /* clear zooming stack */
			rstk[1] = orx2;
			rstk[2] = ory1;
			rstk[3] = ory2;
			rstk[4] = orz1;
			rstk[5] = orz2;
			rstk[6] = view;
			level++;
			lastLevel = level;
		}
	}

	/**
	 * For data which are fully defined for all axes return true if the current
	 * view bounds are less than the outer bounds within the display contract.
	 * 
	 * @return true if axes view expected to be less than display contract
	 */
	private boolean viewBoundsLTOuterBounds() {
		double precision = 0.0001;
		// A positive difference means the view is narrower than the outer range. For example,
		// outer 0..10 and view 2..8 give 4.
		double xDiff = Math.abs(orx2 - orx1) - Math.abs(rx2 - rx1);
		double yDiff = Math.abs(ory2 - ory1) - Math.abs(ry2 - ry1);
		double zDiff = Math.abs(orz2 - orz1) - Math.abs(rz2 - rz1);
		boolean xlimitsSame = Tolerance.equals(xDiff, 0.0);
		boolean ylimitsSame = Tolerance.equals(yDiff, 0.0);
		boolean zlimitsSame = Tolerance.equals(zDiff, 0.0);
		// An axis passes when it is equal within Tolerance or narrower by more than 0.0001. This
		// returns true when every compared axis passes, including when all are equal.
		boolean viewLimitsSmaller = (xlimitsSame || xDiff > precision)
				&& (ylimitsSame || yDiff > precision);
		// view 13 and 3D views also compare the z limits
		if (view == 13 || is3DView()) {
			viewLimitsSmaller &= (zlimitsSame || zDiff > precision);
		}
		return viewLimitsSmaller;
	}

	/**
	 * Returns true if an existing rectangle is bounded by the current dbox
	 */
	private boolean equalsDataBox(Rectangle r) {
		// A null rectangle never matches.
		return (r != null && r.width == ix21 && r.height == iy21 && r.x == ix1 && r.y == iy1);
	}

	/** Deprecated: delegates to paintComponent. */
	@Deprecated
	public synchronized void paint(Graphics g) {
		paintComponent(g);
	}

	private Container findMidasDisplayParent() {
		Container container = panel;
		// Returns null when no ancestor is a MidasDisplay.
		while ((container != null) && !(container instanceof MidasDisplay)) { 
			container = container.getParent();
		}
		return container; // possibly null
	}

	/**
	 * Overrides JComponent.paintComponent(g) <b> Warning: </b> Do not call this
	 * method directly, schedule an update via repaint() instead.
	 */
	@Override
	@ProvisionalUseOnly("Treat this as protected and should only be called by subclass paintComponent methods")
	public synchronized void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		if (rhel10PoppedPlotDebug) {
			System.out.println("\nMPlot.paintComponent beginning after super -------");
		}
		setGraphics(g);
		
		boolean isRealtime = Theme.getOption(8);
		if (isRealtime && dragging > 0)
			rubberbox(g.create(), 1);
		
		Rectangle clip = g.getClipBounds();
		// Only the readout area needs repainting
		if (oarbox.toRectangle().contains(clip)) {
			setAxisReadout(g, plotInfo);
			setExtendedReadout(g);
			readoutExtTime = Time.current();
			return;
		}
		// If the clipped area is not the same as the displayed data box, update the display box window.
		boolean fresh = (!equalsDataBox(clip) || !useDB && dragging > 0);
		// While refresh() draws the backing store, non-fresh paints are skipped so they do not
		// draw over it.
		if (refreshing && !fresh) { // don't interfere
			return; // with refresh
		}
		
		boolean fullSwing = SwingUtilities.isEventDispatchThread() 
				                 && !Theme.getOption(8) && useDB;
		// Only non-fresh paints outside the full-Swing path reuse the mode of the last refresh.
		// Everything else draws in full (mode 0).
		int drawmode = (!fresh && !fullSwing) ? refreshMode : 0;
		
		String clipStr = needRefresh() ? "setClip" : "clipRect";
		if (rhel10PoppedPlotDebug) System.out.println("MPlot.paintComponent drawmode:" + drawmode + " fresh:" + fresh + " -> " + clipStr);
		boolean clear = (drawmode != 2); // Defer clear until below, preserving data for resized axes

		int flags = 1 | (useBS ? 4 : 0);
		if ((options & 0x10) != 0) {
			drawCrossHairs(-1);
		}
		if (fresh) {
			g.setColor(theme.cbg);
			g.fillRect(0, 0, pos.w, pos.h);
			drawAxis(g); // drawAxis sets the axes dimensions

			// Clear the data area only when option bit 8 is set
			if ( (options & 8) == 0) {
				clear = false;
			}
		}
	
		Shape origClip = g.getClip();
		// setClip replaces the clip, which can widen it past what Swing asked for. clipRect only
		// narrows it.
		if (needRefresh()) { 
			g.setClip(ix1, iy1, ix21, iy21); // replace clip with data area
		} else {
			g.clipRect(ix1, iy1, ix21, iy21); // force clip within data area
		}

		Image image = images[level];
		if (useDB && dbimage != null) { 
			image = dbimage;
		}
		
		// Fall back to the previous double buffering image
		if (!neverUseDBImageBackup && useDBImageBackup && image == null && useDB) {
			image = dbimageBackup;
		}
		
		if ((useBS || useDB) && image != null && clip != null) {
			if (rhel10PoppedPlotDebug) System.out.println("MPlot.paintComponent apply backing store clip:" + clip);
			// Copies only the clipped region, at the same coordinates in image and panel.
			g.drawImage(image, clip.x, clip.y, clip.x + clip.width, clip.y + clip.height, clip.x, clip.y,
					clip.x + clip.width, clip.y + clip.height, panel);
		
			// The copied image already holds the data, so clearing would erase it.
			clear = false;
		}
		
		// Axis bit 0x1000000 picks whether the grid is drawn before or after the data. Bit 2
		// enables it.
		if (((axis & 0x1000000) == 0) && ((axis & 2) != 0)) { // not after
			drawAxisGrid(g.create());
		}
		if (!useDB) {
			drawDataArea(g, drawmode, clear, flags);
		}
		if ((options & 0x10) != 0) {
			needsDrawCH = true;
		}
		if (fresh && (legend != null) && (legend.getStatus() != -3)) {
			legend.update();
		}
		if (canvas != null) {
			canvas.paintComponent(g);
		}

		// Draw anything after the axes 
		if (((axis & 0x1000000) != 0) && ((axis & 2) != 0)) {
			Graphics gtemp = g.create();
			drawAxisGrid(gtemp);
			gtemp.setPaintMode();
			gtemp.dispose();
		}

		if (dragging > 0) {
			rubberbox(g.create(), 1);
		}
		// The clip is restored before the readout, which lies outside the data area.
		g.setClip(origClip);
		
		// This runs when the clip covers the whole readout box. Clips lying inside the box already
		// returned early.
		if (((readout & 4) != 0) && clip.contains(oarbox.toRectangle()) && !oarbox.toRectangle().contains(clip)) {
			setAxisReadout(g, plotInfo); // don't erase over what has just been
			setExtendedReadout(g); // drawn in the readout area;
			readoutExtTime = Time.current();
		}
		
		if (rhel10PoppedPlotDebug) System.out.println("MPlot.paintComponent end -------");
	}

	/**
	 * Set the extended readout in the (default) right readout area as necessary
	 * 
	 * @param g
	 *          - graphics context
	 */
	private void setExtendedReadout(Graphics g) {
		if (onAxisExtendedReadout()) {
			String rightAxisinfo = formRightAxisInfo();
			setAxisRightReadout(g, rightAxisinfo);
		}
	}

	private boolean onAxisExtendedReadout() {
		// The right readout is shown when readout bit 4 and readoutExt bit 1 are both set, or when
		// readout bits 8 and 2 are both clear.
		return ((readoutExt & 1) != 0 && (readout & 4) != 0) || ((readout & 8) == 0 && (readout & 2) == 0);
	}

	private String formRightAxisInfo() {
		String rightAxisinfo = "";
		int visiblePoints;

		if ((readoutExt & 2) != 0) { // "#Features"
			rightAxisinfo += "#MP_Features:" + numVisibleFeatures;
		}
		if ((readoutExt & 4) != 0) { // "#Points"
			if (layerDrawable != null) {
				String spacer = "";
				if (!rightAxisinfo.equals("")) {
					spacer += "  ";
				}
				visiblePoints = layerDrawable.getNumVisiblePoints();
				if (visiblePoints >= 0) {
					rightAxisinfo += spacer + "#Points:" + visiblePoints;
				}
			}
		}
		if ((readoutExt & 8) != 0 && wmsLevel >= 0) { // "WMS_Level"
			String spacer = "";
			if (!rightAxisinfo.equals("")) {
				spacer += "  ";
			}
			rightAxisinfo += (spacer + "WMS_level:" + String.format("%1.3e", wmsLevel));
		}

		return rightAxisinfo;
	}

	boolean isDisplayingWMSLevel() {
		return (readoutExt & 8) != 0;
	}

	void setWMSLevel(double wmsLevel) {
		// Once a level has been set, a later 0 is ignored. -1 means unset, and the readout shows a
		// level only when it is >= 0.
		if (wmsLevel == 0 && this.wmsLevel != -1) {
			return;
		}
		this.wmsLevel = wmsLevel;
	}

	/**
	 * Refreshes the display by drawing the plot
	 * 
	 * @param drawmode
	 *          - int.
	 */
	public void refresh(int drawmode) {
		Image image;
		Graphics grt;
		int flags;

		if (!isPanelVisible()) {
			return;
		}
		// A pending needRefresh, for example one set by a selected elastic feature, forces a full
		// redraw.
		if (needRefresh) {
			drawmode = 0; // need full refresh
		}
		// Only drawmode 2 keeps existing content, unless a full map forces a clear. drawmode 1 and
		// 2 are never fresh.
		boolean alwaysClearBecauseMap = (mapRefreshShouldClear && isFullMap());
		boolean clear = (drawmode != 2)
				|| alwaysClearBecauseMap;
		boolean fresh = (drawmode != 1) && clear;
		cancel = false;
		needRefresh = false;
		useBS = ((options & 1) != 0);
		useDB = ((options & 0x2000) != 0);
		// The images are made and drawn while a paint waits, so a reset asked for by that paint
		// can not drop an image between its making and its drawing.
		synchronized (this) {
		image = images[level];
		int w = pos.w;
		int h = pos.h;
		// The images are at least 1x1, even for a panel that is not yet sized.
		if (w < 1)
			w = 1;
		if (h < 1)
			h = 1;
		// The backing store is drawn when it is missing, or incrementally onto the existing image
		// when not clearing.
		if (useBS && (image == null || clear == false)) {
			refreshing = true;
			if (image == null) {
				image = images[level] = panel.createImage(w, h);
			}
			if (image != null) {
				grt = image.getGraphics();
				grt.setClip(ix1, iy1, ix21, iy21);
				flags = 3;
				drawDataArea(grt, drawmode, clear, flags);
			}
			refreshing = false;
		}
		if (useBS) {
			// Later drawing must not clear over the backing store just drawn.
			clear = false; // need to draw underlying plot
		}
		// paintComponent reads this for non-fresh paints.
		refreshMode = drawmode;
		if (useDB) {
			if (dbimage == null) {
				dbimage = panel.createImage(w, h);
			}
			if (dbimage != null) {
				grt = dbimage.getGraphics();
				grt.setClip(ix1, iy1, ix21, iy21);
				if (useBS && image != null) {
					// The double buffer starts from the backing store when there is one.
					grt.drawImage(image, 0, 0, panel);
				}
				flags = 1 | (useBS ? 4 : 0);
				drawDataArea(grt, drawmode, clear, flags);
				
				// Keep the last image as a backup
				dbimageBackup = dbimage;
			}
		}
		}
		// With option 8 the data area is painted synchronously here. On the event thread it is
		// painted immediately. Off that thread, invokeAndWait blocks until the paint is done.
		if (!fresh && !useDB && Theme.getOption(8)) {
			grt = panel.getGraphics();
			if (grt == null) {
				return;
			}
			grt.setClip(ix1, iy1, ix21, iy21);
			if (panel.isVisible() && panel.getParent().isVisible()) {
				paint(grt);
			}
		} else if (!fresh && !useDB && panel instanceof JComponent
				&& EventQueue.isDispatchThread()) {
			((JComponent) panel).paintImmediately(ix1, iy1, ix21, iy21);
		} else if (!fresh && !useDB && panel instanceof JComponent) {
			try {
				EventQueue.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						((JComponent) panel).paintImmediately(ix1, iy1, ix21, iy21);
					}
				});
			} catch (Exception e) {
				Shell.printStackTrace("Error in MPlot.refresh(..)", e);
			}
		} else if (fresh) {
			// A fresh draw repaints the whole panel, axes included. Otherwise only the data area
			// is repainted.
			panel.repaint();
		} else {
			panel.repaint(ix1, iy1, ix21, iy21);
		}
	}

	private synchronized void drawDataArea(Graphics g, int drawmode, boolean clear,
			int flags) {
		// gc is valid only during this call and is reset to null at the end.
		gc = g; // setup context for features
		
		Color currentColor = g.getColor();
		if (clear) {
			if (rhel10PoppedPlotDebug) {
				System.out.println("MPlot.drawDataArea clear ix1:" + ix1 + " iy1:" + iy1 + " ix21:" + ix21 + " iy21:" + iy21);
			}
			gc.setColor((options & 8) != 0 ? Color.black : theme.cbg);
			gc.fillRect(ix1, iy1, ix21, iy21);
		}
		gc.setColor(lastColor); // foreground line color
		
		// Layer 0 is the grid layer, skipped when it has no data.
		int l1 = (layerGrid.ndata > 0) ? 0 : 1; // skip grid layer
		layerGrid.clearNeedRefresh();
		
		cleanPixelsClaimedByLabelsArray();

		// Bit 2 of holdRefresh suppresses the layers, but features are still drawn.
		if ((holdRefresh & 2) == 0) {
			for (int i = l1; i < layers.size(); ++i) {
				doDraw((Layer) layers.get(i), drawmode, flags);
			}
		}
		int tempNumVisibleFeatures = 0;
		// Features are drawn after the layers
		if (debugLabelPlacement) {
			System.out.println("MP x pixels:" + ix21 + " y pixels:" + iy21);
		}
		for (int i = 0; i < features.size(); i++) {
			Feature thisFeature = (Feature) features.get(i);
			doDraw(thisFeature, drawmode, flags);
			if (thisFeature.isVisible()) {
				tempNumVisibleFeatures++;
			}
		}
		if (elasticFeatureSelected && elasticFeature != null) {
			if (elasticFeature.isVisible() && baseLayer != null) {
				ResizeBox.drawSelectedBox(elasticFeature);
				// A selected box on a non-realtime base layer sets needRefresh, so the next
				// refresh is full.
				if (!(baseLayer.realtime)) {
					needRefresh = true;
				}
			} else {
				// An invisible elastic feature, or a missing base layer, drops the selection.
				elasticFeatureSelected = false;
				elasticHandle = ResizeBox.Handle.NONE;
			}
		}
		// Assigned only after the loop, so the readout never shows a partial count.
		numVisibleFeatures = tempNumVisibleFeatures;
		gc = null;
		g.setColor(currentColor);
	}
	
	/** Clean out the pixel claimed array, reusing it when its size matches. */
	private void cleanPixelsClaimedByLabelsArray() {
		// One bit per pixel column, packed 32 to an int per row. For example, ix21 = 100 gives
		// ceil(101 / 32.0) = 4 ints per row. Nothing is allocated when the width or iy21 is zero
		// or less.
		int width = (int) (Math.ceil((ix21 + 1) / 32.0)); //do not create for scalable / zero sized components
		if (width > 0 && iy21 > 0) {
			if (pixelsClaimedByLabels != null && 
					(width == pixelsClaimedByLabels[0].length) &&
					(iy21 == pixelsClaimedByLabels.length)) { // reuse existing allocated
				for (int[] row : pixelsClaimedByLabels) {
					Arrays.fill(row,0);
				}
			} else // need to make a new arrays
				pixelsClaimedByLabels = new int[iy21 + 1][width];
		}
	}
	
	/** Test for free space for this label. */
	private boolean isLabelSpaceAvailable(int row, int firstCol, int firstVal, int numFullCells, int bitsInLast, int lastVal) {
		// The first cell is tested only at the starting row. The loop then tests the full cells
		// and the last cell for th rows going down.
		if ( !withinBounds(row, firstCol) 
				|| (pixelsClaimedByLabels[row][firstCol]&firstVal) != 0) {
			return false;
		}
		for (int i = 0; i < th; i++) {
			int col = firstCol;
			for (int j = 0; j < numFullCells; j++) {
				col += 1;
				if (!withinBounds(row, col) || pixelsClaimedByLabels[row][col] != 0) {
					return false;
				}
			}
			col += 1;
			if (bitsInLast > 0) {
				if ( !withinBounds(row, col) 
						|| (pixelsClaimedByLabels[row][col]&lastVal) != 0) {
					return  false;
				}
			}
			row += 1;	
		}
		return true;
	}
	
	private boolean withinBounds(int row, int col) {
		if (debugLabelPlacement) {
			System.out.println("pixelClaimedByLabels last row:" + (pixelsClaimedByLabels.length-1) + " col:" + 
					(pixelsClaimedByLabels[0].length-1));
			System.out.println("              this        row:" + row + " col:" + col);
		}
		return pixelsClaimedByLabels != null && row <= pixelsClaimedByLabels.length - 1 &&
				col <= pixelsClaimedByLabels[0].length - 1 && row >= 0 && col >= 0;	
	}

	/** Place label within array */
	void placeLabel(int row, int firstCol, int firstVal, int numFullCells, int bitsInLast, int lastVal) {
		for (int i = 0; i < th; i++) {
			pixelsClaimedByLabels[row][firstCol] += firstVal;
			int col = firstCol;
			for (int j = 0; j < numFullCells; j++) {
				col += 1;
				// -1 sets all 32 bits, so the cell counts as fully claimed.
				pixelsClaimedByLabels[row][col] = -1; // Set the entire integer
			}
			col += 1;
			if (bitsInLast > 0) {
				pixelsClaimedByLabels[row][col] += lastVal;
			}
			row += 1;
		}
	}
	/** Examines pixels for label location. If available, place label there.
	 *  @param posx, posy locations of the tex string
	 *  @param labelLength in characters 
	 */
	boolean labelPlacer(int posx, int posy, int labelLength) {
		return labelPlacer(posx, posy, labelLength, false);
	}
	/** Examines pixels for label location. If available, place label there.
	 *  @param posx, posy locations of the tex string
	 *  @param labelLength in characters 
	 *  @param force ignore the free space check
	 */
	boolean labelPlacer(int posx, int posy, int labelLength, boolean force) {
		// Worked example with tw = 6, labelLength = 10 and posx - ix1 = 40. The label spans 60
		// pixels, firstCol = 1 and firstPos = 8, so bitsFilledFirst = 24.
		int visPosX = posx - ix1; // location of the string within visible window
		int visPosY = posy - iy1; // location of the string within visible window
		int firstCol = visPosX/32; // integer area within the array
		int firstPos = visPosX % 32; // bitwise position within integer

		// bits of the label that fall in the first column
		int bitsFilledFirst = 32 - firstPos;  
		int firstVal = Util.getMaskLowerBits(bitsFilledFirst); // value in first Col
		// A short label ends inside the first cell. With 2 chars, bitsLeftOverInFirst = 24 - 12 =
		// 12, and the XOR removes getMaskLowerBits(12) from getMaskLowerBits(24).
		int bitsLeftOverInFirst = bitsFilledFirst - labelLength * tw;
		if (bitsLeftOverInFirst > 0) {
			firstVal ^= Util.getMaskLowerBits(bitsLeftOverInFirst);
		}
		// In the 10-char example, remainingPix = 60 - 24 = 36, so numFullCells = 1 and bitsInLast
		// = 4. A label that fits in the first cell gives 0 for all three.
		int remainingPix = Math.max(labelLength * tw - bitsFilledFirst, 0); // number of bits in later columns
		int numFullCells = remainingPix / 32; // number of full columns
		int bitsInLast = remainingPix % 32; // bit value in last column
		int lastVal = Util.getMaskUpperBits(bitsInLast); // bit mask for last column
		
		int row = visPosY;
		
		if (debugLabelPlacement) {
			System.out.println("Array rows:" + pixelsClaimedByLabels.length +  " array col:" + pixelsClaimedByLabels[0].length);
			System.out.println("row:" + row + " firstCol:" + firstCol + " labelLength:" + labelLength);
		}

		// placeLabel has no bounds checks. An index outside the array built at the last
		// drawDataArea lands in the catch, and the label is then reported as not placed.
		try {
			boolean spaceIsFree = force || isLabelSpaceAvailable(row, firstCol, firstVal, numFullCells,bitsInLast, lastVal);
			if (!spaceIsFree) { //Do not draw the label
				return false;
			}
			//continues here and places the label
			placeLabel(row, firstCol, firstVal, numFullCells, bitsInLast, lastVal);	
		
		} catch(ArrayIndexOutOfBoundsException e) {
			if (debugLabelPlacement) {
				Shell.getMidasContext().info("NXM TODO: address screen resizing issue with pixelsClaimedByLabels :" + e);
			}
			return false;
		}
		return true;
	}
	

/** Draw dots in free space next to the location of the label to show that the label 
 * overlaps another one. 
 */
	void markLabelOverlap(Graphics gc, int x, int initY) {
			
		int visPosX = x - ix1; // location of the string within visible window
		int row = initY - iy1; // location of the string within visible window
		int firstCol = visPosX/32; // integer area within the array
		int firstPos = visPosX%32; // bitwise position within integer

		// logic to account for the label string overlap
		int maskFirst = Util.getMaskUpperBits(32-firstPos);
		try {
			int firstCell = pixelsClaimedByLabels[row][firstCol];
			int checkFullVal = maskFirst | firstCell;
			int nDotNeeded = 3; // number of dots to draw
			/* First look at the remainder of the block until the end of the word is encountered */
			if (checkFullVal != -1) {
				nDotNeeded = placeDots(gc, row, firstCol, firstPos, nDotNeeded);
			}


			if (nDotNeeded > 0) {
				// The search is limited to 6 further 32-bit blocks. 
				for (int col = firstCol+1; col < (firstCol + 7); col++) {
					if (nDotNeeded <= 0 || !withinBounds(row,col)) {
						break;
					}
					int cellVal = pixelsClaimedByLabels[row][col];
					if (cellVal != -1) {
						nDotNeeded = placeDots(gc, row, col, 0, nDotNeeded);	
					}
				}
			}

		} catch (ArrayIndexOutOfBoundsException e) { //Do not draw the label
			if (debugLabelPlacement) {
				Shell.getMidasContext().info("NXM TODO: address screen resizing issue with pixelsClaimedByLabels :" + e);
			}
		}				
	}
	
	/** Draw '.' inside open space within a word. */
	private int placeDots(Graphics gc, int row, int col, int firstPos, int nDotNeeded) {
		int cellVal = pixelsClaimedByLabels[row][col];
		int twBits = Util.getMaskLowerBits(tw);
		int pos = 32-firstPos;
		// pos counts the bits left in the cell. A dot is placed only where a whole tw-wide run of
		// bits is unclaimed, and those bits are then claimed so later dots skip them.
		while (pos > tw && nDotNeeded > 0) {
			int bitMask = twBits<<(pos-tw);
			if ((bitMask&cellVal) == 0) {
				gc.drawString(".", col*32 + (32 - pos) + ix1, row+iy1);
				nDotNeeded--;
				int bitsFilledFirst = pos;
				int thisVal = Util.getMaskLowerBits(bitsFilledFirst);
				int bitsLeftOverInFirst = bitsFilledFirst - tw;
				if (bitsLeftOverInFirst > 0) {
					thisVal ^= Util.getMaskLowerBits(bitsLeftOverInFirst);
				}
				pixelsClaimedByLabels[row][col] |= thisVal;
				pos -=tw;
			} else {
				// check to see the remaining pixels
				pos--;
			}
		}
		// Returns the dots still to be placed, so the caller can continue in the next column.
		return nDotNeeded;
	}

	/** Draws the given drawable with the given draw mode. */
	public synchronized void drawOverlay(int drawmode, Drawable dc) {
		dc.draw(drawmode);
	}

	/**
	 * Draws the axis grid
	 * 
	 * @param g
	 *          Graphics
	 */
	private void drawAxisGrid(Graphics g) {
		int gridAxis = 3;
		drawAxis(g, gridAxis);
	}

	/**
	 * Crosshairs are drawn in XOR mode, so drawing the same lines twice erases them and drawnCH
	 * records whether they are on screen now. A mode below zero only erases, a mode above zero
	 * only draws, and zero erases the old lines and draws new ones at the current pointer.
	 */
	public void drawCrossHairs(int mode) {
		/*
		 * While a popup is up, leave the crosshairs where they are if the pointer is over one of the
		 * GWidgets that overlap this component.
		 */
		List<Component> gwidgets = new ArrayList<Component>();
		for (Component comp : panel.getParent().getComponents()) {
			if (comp instanceof MJPanel && ((MJPanel) comp).MW instanceof GWidget) {
				if (comp.getBounds().intersects(panel.getBounds()) && comp.isShowing()) {
					gwidgets.add(comp);
				}
			}
		}

		// While any popup is up, the crosshairs stay as they are when the pointer is over an
		// overlapping GWidget. Only one that contains the pointer makes this method return early.
		if (popupCount > 0) {
			for (Component comp : gwidgets) {
				try {
					if (MouseInfo.getPointerInfo().getLocation().x < comp.getLocationOnScreen().x
							|| MouseInfo.getPointerInfo().getLocation().x > comp.getLocationOnScreen().x + comp.getWidth()
							|| MouseInfo.getPointerInfo().getLocation().y < comp.getLocationOnScreen().y
							|| MouseInfo.getPointerInfo().getLocation().y > comp.getLocationOnScreen().y + comp.getHeight()) {
						continue;
					} else {
						return;
					}
				} catch (IllegalComponentStateException e) {
					// getLocationOnScreen throws when the component is not showing on screen, so
					// such a widget is skipped and does not block drawing.
					continue;
				}
			} // end loop over overlapping gwidgets
		} // end must have popups check

		Graphics _g = panel.getGraphics();
		_g.setXORMode(crossHairsColor);
		if (drawnCH && mode <= 0) {
			if (crossX > ix1 && crossX < ix2 && crossY > iy1 && crossY < iy2) {
				_g.drawLine(ix1, crossY, ix2 - 1, crossY);
				_g.drawLine(crossX, iy1, crossX, iy2 - 1);
				drawnCH = false;
			}
		}
		// The position is taken only while nothing is drawn, so an erase always XORs over the
		// exact lines drawn before.
		if (!drawnCH) {
			crossX = px;
			crossY = py;
		}
		if (!drawnCH && mode >= 0) {
			// Lines are drawn only when the point lies strictly inside the plot area. Otherwise
			// drawnCH stays false and the next erase does nothing.
			if (crossX > ix1 && crossX < ix2 && crossY > iy1 && crossY < iy2) {
				_g.drawLine(ix1, crossY, ix2 - 1, crossY);
				_g.drawLine(crossX, iy1, crossX, iy2 - 1);
				drawnCH = true;
				needsDrawCH = false;
			}
		}
		_g.setPaintMode();
		_g.dispose();
		// The XOR lines are painted straight onto the panel and can cover the overlapping widgets,
		// so those widgets are repainted last.
		for (Component comp : gwidgets) {
			comp.repaint();
		}
	}

	/**
	 * 
	 * @param col
	 *            "name" of color using as was used by MColor class.
	 */

	public void setCrossHairsColor(String col) {
		setCrossHairsColor(MColor.getColor(col));
	}

	public void setCrossHairsColor(Color c) {
		crossHairsColor = c;
	}

	public boolean needCrossHairRefresh() {
		return needsDrawCH;
	}

	public void updateCursor() {
		if ((options & 0x10) != 0) {
			drawCrossHairs(0);
		}
	}

	@Override
	public void setCursor(String cursor) {
		setCursor(cursor, true);
	}

	/**
	 * Sets "user" cursor if sticky else sets this as temporary cursor.
	 */
	public void setCursor(String cursor, boolean sticky) {
		// Only a sticky cursor is remembered as the user cursor. A temporary one is shown without
		// replacing it.
		if (sticky) {
			userCursor = cursor;
		}
		super.setCursor(cursor);
	}

	/** Gets current "user" set cursor */
	public String getUserCursor() {
		return userCursor;
	}

	public void setColor(Color color) {
		// With no graphics context set, the call does nothing and lastColor keeps its old value.
		if (gc == null) {
			return;
		}
		gc.setColor(color);
		lastColor = color;
	}

	@Override
	public boolean isPanelVisible() {
		// A panel with zero width or height counts as hidden, so needRefresh() reports false for
		// it.
		return super.isPanelVisible() && panel.getHeight() >= 1 && panel.getWidth() >= 1;
	}

	/**
	 * determine if refresh is needed for the layers and/or features
	 * 
	 * @return boolean true if needed
	 */
	public boolean needRefresh() {
		return isPanelVisible() && (needRefresh || needLayerRefresh() || needFeatureRefresh());
	}

	/** @return true if layers need to be updated */
	public boolean needLayerRefresh() {
		// Bit 2 of holdRefresh holds back layer refreshes and bit 1 holds back feature refreshes.
		if ((holdRefresh & 2) != 0) {
			return false;
		}
		return needRefresh(layers);
	}

	/** @return true if features need to be updated */
	public boolean needFeatureRefresh() {
		if ((holdRefresh & 1) != 0) {
			return false;
		}
		return needRefresh(features);
	}

	/**
	 * This starts from the plot-wide flag, so it is true whenever needRefresh is set. The loop
	 * does not stop at the first hit, so every drawable that asks for a reset through enable bit 4
	 * gets reset(-1), which can run more than once.
	 */
	private boolean needRefresh(KeyVector kv) {
		boolean nr = needRefresh;
		Drawable d;

		for (int i = 0; i < kv.size(); i++) {
			d = (Drawable) kv.get(i);
			if (d != null && d.getNeedRefresh()) {
				// the drawable may request a plot reset
				if ((d.getEnable() & 4) != 0) {
					reset(-1);
				}
				nr = true;
			}
		}
		return nr;
	}

	public void addCanvas() {
		if (canvas == null) {
			canvas = new PlotCanvas(this);
		}
	}

	public void removeCanvas() {
		canvas = null;
	}

	public PlotCanvas getCanvas() {
		return canvas;
	}

	@Override
	@Deprecated
	public void clear() {
		clear(g);
	}

	@Override
	public void clear(Graphics g) {
		if (g != null) {
			g.clearRect(0, 0, pos.w, pos.h);
		}
	}

	public void clearData() {
		for (int i = 0; i < layers.size(); i++) {
			((Layer) layers.get(i)).clear();
		}
		refresh(0);
	}

	public void setShowDeltas(boolean val) {
		showDeltas = val;
	}

	public boolean isShowDeltas() {
		return showDeltas;
	}

	public boolean getShowDeltas() {
		return isShowDeltas();
	}

	@ProvisionalUseOnly("minimally tested")
	public void setXOff(double xoff) {
		// The panel is repainted only when the offset actually changes.
		boolean redraw = xoff != xOff;
		this.xOff = xoff;
		if (redraw) {
			panel.repaint();
		}
	}

	@ProvisionalUseOnly("not tested")
	public void setYOff(double yoff) {
		this.yOff = yoff;
	}

	public String formatReadout(int mode) {
		String xUnits = "";
		String yUnits = "";
		if ((readout & 0x1000000) != 0) {
			xUnits = this.getXUnitsString();
			yUnits = this.getYUnitsString();
		}

		String plotName = "Plot ";
		String layerInfo = "";
		String _plotInfo = "";
		Position mb = mt;

		if (((readout & 1) != 0) && (mode != 0 || pactive)) {
			if (mh instanceof IDable) {
				plotName = plotName + ((IDable) mh).getID() + " ";
			}
			// With an active box mode other than 9, deltas are taken from the box corner.
			// Otherwise they are taken from the marked position mm, if one is set.
			boolean deltas = (mode != 0 && mode != 9);
			if (deltas) {
				getPosition(box.x, box.y, mb);
			} else if (mm != null) {
				mb = mm;
				deltas = true;
			}
			// These become the units codes for formNumber. -1 gives degrees-minutes-seconds; -2,
			// -6 and -7 give nmi, km and m. A dRangeUnits outside 1..3 gives a plain number.
			int dms = ((readout & 0x800000) != 0) ? -1 : 0;
			int rng = 0;
			if (dRangeUnits == 3) {
				rng = -2;
			} else if (dRangeUnits == 2) {
				rng = -6;
			} else if (dRangeUnits == 1) {
				rng = -7;
			}
			int xfmt = useDateString(xUnitsID, mp.x + xOff) ? -3 : xUnitsID; // use date string
			int yfmt = useDateString(yUnitsID, mp.y + yOff) ? -3 : yUnitsID;
			int dfmt = 0;
			setShowDeltas((readout & 0x20000000) != 0);
			if (this.isMapView()) {
				double normalizedLon = mp.lon;
				// With extended range, longitudes past 180 are shown shifted into the usual range,
				// for example 190 is shown as -170.
				if (view == 14 && hasExtendedRange() && mp.lon > LONGITUDE_DEFAULT_MAX) {
					normalizedLon = mp.lon - LONGITUDE_RANGE;
				}
				if ((readout & 0x100) != 0) {
					_plotInfo += " Lat=" + formNumber(mp.lat, 0, dms);
				}
				if ((readout & 0x10) != 0) {
					_plotInfo += " Lon=" + formNumber(normalizedLon, 0, dms);
				}
				if ((readout & 0x10000) != 0) {
					_plotInfo += " t=" + formTime(time);
				}
				if (deltas) {
					if ((readout & 0x200) != 0) {
						_plotInfo += " dLat=" + formNumber(mp.lat - mb.lat, 0, dms);
					}
					if ((readout & 0x20) != 0) {
						_plotInfo += " dLon=" + formNumber(mp.lon - mb.lon, 0, dms);
					}
					if ((readout & 0x100000) != 0) {
						double r = Transform.greatArc(mp, mb);
						int rexp = this.getTicExp(r, r);
						_plotInfo += " dRange=" + formNumber(r, rexp, rng);
					}

					if ((readout & 0x10000000) != 0) {
						double azimuth = GeodeticUtil.computeCourse(mb, mp);
						int azExp = this.getTicExp(azimuth, azimuth);
						_plotInfo += " Azi=" + formNumber(azimuth, azExp, -1);
					}
				}
			} else if ((readout & 0x400000) != 0) {
				if ((readout & 0x10) != 0) {
					_plotInfo += " ix=" + getXIndex(mp.x);
				}
				if ((readout & 0x100) != 0) {
					_plotInfo += " iy=" + getYIndex(mp.y);
				}
				if (deltas) {
					if ((readout & 0x20) != 0) {
						_plotInfo += " idx=" + (getXIndex(mp.x) - getXIndex(mb.x));
					}
					if ((readout & 0x200) != 0) {
						_plotInfo += " idy=" + (getYIndex(mp.y) - getYIndex(mb.y));
					}
				}
			} else if (view != 15) {
				int xexp = this.getTicExp(rx1 + xOff, rx2 + xOff);
				int yexp = this.getTicExp(ry1 + yOff, ry2 + yOff);
				String xName = "x";
				if (baseLayer instanceof Layer2D) {
					TuneAdjust tuneAdjustments = ((Layer2D) baseLayer).getTuneAdjustments();
					if (tuneAdjustments != null) {
						Double rf = tuneAdjustments.getRF(mp.y, mp.x);
						if (rf != null) {
							_plotInfo += " rf=" + formNumber(rf.doubleValue(), xexp, xfmt, xMult) + " " + xUnits;
							xName = "if";
						}
					}
				}
				if ((readout & 0x10) != 0) {
					_plotInfo += " " + xName + "=" + formNumber(mp.x + xOff, xexp, xfmt, xMult) + " " + xUnits;
				}
				if ((readout & 0x100) != 0) {
					_plotInfo += " y=" + formNumber(mp.y + yOff, yexp, yfmt, yMult) + " " + yUnits;
				}
				if ((readout & 0x10000) != 0) {
					_plotInfo += " t=" + formTime(mp.t);
				}
				if ((readout & 0x80) != 0) {
					_plotInfo += " ix=" + getXIndex(mp.x);
				}
				if ((readout & 0x800) != 0) {
					_plotInfo += " iy=" + getYIndex(mp.y);
				}
				if (this.mode == 6) {
					if ((readout & 0x100000) != 0) {
						double rp = Math.sqrt(mp.x * mp.x + mp.y * mp.y);
						double rb = Math.sqrt(mb.x * mb.x + mb.y * mb.y);
						_plotInfo += " r=" + formNumber(rp, xexp, xfmt, xMult) + " " + xUnits;
						if (deltas) {
							_plotInfo += " dr=" + formNumber(rp - rb, xexp, xfmt, xMult) + " " + xUnits;
						}
					}
				}
				if (deltas) {
					// Exponents are taken again from the difference, so a small delta is not
					// printed with the exponent of the full axis range.
					xexp = this.getTicExp(mp.x - mb.x, mb.x - mp.x);
					yexp = this.getTicExp(mp.y - mb.y, mb.y - mp.y);
					if ((readout & 0x20) != 0) {
						_plotInfo += " dx=" + formNumber(mp.x - mb.x, xexp, xfmt, xMult) + " " + xUnits;
					}
					if ((readout & 0x200) != 0) {
						_plotInfo += " dy=" + formNumber(mp.y - mb.y, yexp, yfmt, yMult) + " " + yUnits;
					}
					if ((readout & 0x400) != 0) {
						double slope = (mp.y - mb.y) / (mp.x - mb.x);
						_plotInfo += " dy/dx=" + formNumber(slope, yexp, dfmt, yMult) + " " + yUnits;
					}
					if ((readout & 0x20000) != 0) {
						_plotInfo += " dt=" + formTime(mp.t - mb.t);
					}
					if ((readout & 0x2000) != 0) {
						_plotInfo += " dz=" + formNumber(mp.z - mb.z, 0, dfmt);
					}
				}
			}

			if ((readout & 0x2000000) != 0 && !deltas) {
				_plotInfo += " View=" + getView();
			}

			for (int i = 0; i < layers.size(); i++) {
				String tmpx = ((Layer) layers.get(i)).getReadOut(mp);
				if (tmpx != null) {
					layerInfo += " / " + tmpx;
				}
			}

			if (_plotInfo.length() > 0) {
				// Every field is added with a leading space, so the first space is dropped before
				// the fields are wrapped in parentheses.
				_plotInfo = _plotInfo.substring(1); // remove space
				_plotInfo = "(" + _plotInfo + ")" + layerInfo;
			} else {
				_plotInfo = layerInfo;
			}
			String readoutString = plotName + _plotInfo;
			// Mode -9 still sets plotInfo, but to null, and returns null.
			if (mode == -9) {
				_plotInfo = null;
				readoutString = null;
			}
			if ((readout & 8) != 0) {
				setAltTitle(readoutString + "   " + formRightAxisInfo());
			}
			if ((readout & 2) != 0) {
				setStatusBar(readoutString + "   " + formRightAxisInfo());
			}
			if ((readout & 4) != 0) {
				refresh(oarbox);
			}

			plotInfo = _plotInfo;
			return readoutString;
		} else {
			plotInfo = "";
			return "";
		}
	}

	public void updateReadoutExtIfStale() {
		// The on-axis box is redrawn once readoutExtTime is more than 0.1 behind Time.current().
		if (onAxisExtendedReadout() && (Time.current() - readoutExtTime) > .1) {
			refresh(oarbox);
		}
	}

	private String formTime(double t) {
		// A zero time prints as "0" and is never passed to the date formatter.
		if (t == 0) {
			return "0";
		}
		return formTime(t, 1, precision);
	}

	private long getXIndex(double x) {
		Layer lay = this.getBaseLayer();
		if (lay == null) {
			return 0;
		}
		if (lay.isPaged) {
			double delta = lay.pf.getXDelta();
			if (delta == 0) {
				delta = 1;
			}
			// Rounds to the nearest sample by adding 0.5 and truncating, for example start 0,
			// delta 0.5, x 1.2 gives 2.9, so index 2. Truncation goes toward zero, so x -1.2 gives
			// -1.9, so index -1. A zero delta is treated as 1.
			return (long) ((x - lay.pf.getXStart()) / delta + 0.5);
		} else {
			double delta = lay.xdelta;
			if (delta == 0) {
				delta = 1;
			}
			return (long) ((x - lay.xstart) / delta + 0.5);
		}
	}

	private long getYIndex(double y) {
		Layer lay = this.getBaseLayer();
		if (lay == null) {
			return 0;
		}
		double delta = lay.ydelta;
		if (delta == 0) {
			delta = 1;
		}
		return (long) ((y - lay.ystart) / delta + 0.5);
	}

	public String formNumber(double t, int texp, int units) {
		return formNumber(t, texp, units, 0);
	}

	public String formNumber(double t, int texp, int units, int mult) {
		if (units == -1) {
			return Convert.deg2dms(t, "00.00");
		}

		// Time-style units are used only for magnitudes above 100. Smaller values print as plain
		// numbers with units 1.
		if (units == -3) {
			if (Math.abs(t) > 100) {
				return formTime(t, 1, precision);
			}
			units = 1;
		}

		if (units == -4) {
			if (Math.abs(t) > 100) {
				return formTime(t, 8, -1);
			}
			units = 1;
		}

		if (units == -5) {
			if (Math.abs(t) > 100) {
				return formTime(t, 9, -1);
			}
			units = 1;
		}

		if (units == -2) {
			// Scales metres into nautical miles (1/1852) to go with the "nmi" suffix.
			t *= .5399568034557236E-3;
			texp = 0;
		}

		if (units == -6) {
			t /= 1000.0;
			texp = 0;
		}

		String tmp;
		// With this readout bit set, the value is scaled by 10^-texp and the exponent texp-mult is
		// appended, for example t=12345, texp=3, mult=0 gives "12.345E3". nf keeps at most three
		// decimals.
		if ((readout & 0x8000000) == 134217728) {
			double tmul =Math.pow(10.0, -texp);
			tmp = nf.format(t * tmul);
			if (texp - mult != 0) {
				tmp += "E" + (texp - mult);
			}
		} else {
			double tmul =Math.pow(10.0, -mult);
			tmp = nf.format(t * tmul);
		}


		if (units != 0) {
			if (units == -6) {
				tmp += "km";
			} else if (units == -7) {
				tmp += "m";
			} else if (units == -2) {
				tmp += "nmi";
			}
		}
		return tmp;
	}

	private String formTime(double t, int defaultFormat, int dp) {
		MFormat mformat = getDateFormat(true, defaultFormat, dp);

		// The sign is removed before formatting and put back afterwards, so the formatter only
		// sees non-negative times.
		boolean neg = t < 0;

		String tmpstr;
		if (neg) {
			t = -t;
		}

		try {
			Time timeObj = new Time(t);
			StringBuffer sb = mformat.format(timeObj, new StringBuffer(), null);
			tmpstr = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Shell.warning("MPlot.formTime: error formatting time.  Using default." + e.getMessage());
			tmpstr = Time.format(t, defaultFormat, dp);
		}
		// Drops the 10-character all-zero leading field, and then cuts the text from the first
		// ".000", for example "12:30:05.000" becomes "12:30:05".
		if (tmpstr.startsWith("00:00:00::")) {
			tmpstr = tmpstr.substring(10);
		}
		int ip = tmpstr.indexOf(".000");
		if (ip > 0) {
			tmpstr = tmpstr.substring(0, ip);
		}
		if (neg) {
			tmpstr = "-" + tmpstr;
		}
		return tmpstr;
	}

	private void setAxisReadout(Graphics g, String plotInfo) {
		g.setColor(theme.cbg);
		g.fillRect(oarbox.x, oarbox.y, oarbox.w, oarbox.h);
		g.setColor(theme.cfg);
		if (plotInfo == null) {
			return;
		}
		g.drawString(plotInfo, tw, oarbox.y + oarbox.h - ta / 3);
	}

	private void setAxisRightReadout(Graphics g, String rightAxisInfo) {
		g.setColor(theme.cbg);
		g.setColor(theme.cfg);
		int plotInfoLen = plotInfo == null ? 0 : plotInfo.length();
		// Text width is estimated as characters times tw. If the right-aligned text would overlap
		// the left readout, it is moved to start one character after it.
		int readoutEnd = oarbox.x + plotInfoLen * tw;
		int xLoc = oarbox.w - tw * rightAxisInfo.length();
		if (xLoc < readoutEnd) {
			xLoc = readoutEnd + tw;
		}
		g.drawString(rightAxisInfo, xLoc, oarbox.y + oarbox.h - ta / 3);
	}

	@Deprecated
	public void drawAxis() {
		drawAxis(g, axis);
	}

	public void drawAxis(Graphics g) {
		drawAxis(g, axis);
	}

    /**
     * Draws borders, ticks, grid, labels, scroll bars and units labels as selected by the bits of
     * axis. It always returns 0. Nothing is drawn unless bit 1 is set.
     */
    private int drawAxis(Graphics g, int axis) {

        if (g == null) {
            return 0;
        }
        if ((axis & 1) == 0) {
            return 0;
        }

        int ticSize = 3;
        int lblMarg = 5;

        int ixl = ix1 - 4;
        int ixr = ix2 + 2;
        int iyt = iy1 - 4;
        int iyb = iy2 + 2;

        // In mode 6 both axes use the y units.
        boolean rotated = mode == 6;

        int hUnits = rotated ? getYUnits() : xvy ? getYUnits() : getXUnits();
        int vUnits = rotated ? getYUnits() : xvy ? getXUnits() : getYUnits();

        String hDateTxt = "";
        String vDateTxt = "";
        Graphics gfx = g;
        Color gridc = new Color(0x505050);
        gfx.setColor(theme.cfg);

        /*
         *
         * Draw the axes.
         *
         */
        if ((axis & 0x10) != 0) {
            gfx.drawLine(ixl, iyt, ixl, iyb);
        }

        if ((axis & 0x100) != 0) {
            gfx.drawLine(ixr, iyt, ixr, iyb);
        }

        if ((axis & 0x1000) != 0) {
            gfx.drawLine(ixl, iyt, ixr, iyt);
        }

        if ((axis & 0x10000) != 0) {
            gfx.drawLine(ixl, iyb, ixr, iyb);
        }

        // With view 0 only the border lines are drawn.
        if (view == 0) {
            return 0;
        }

        Layer timecodeLayer = (axis & 0x8000000) != 0 ? getBaseLayer() : null;

        // Grid-aligned views format steps near 7.5 with an extra decimal place, instead of steps
        // near 2.5.
        boolean alignWithGrid = view == 14 || axisAlign && view == 11;
        double adjFormat = !alignWithGrid ? 2.5 : 7.5;
        /*
         *
         * Horizontal (x) axes ticks and labeling.
         *
         */
        if ((axis & 0x66002) != 0) {
            double dtic;
            double tic1, tic2;
            int texp;
            boolean reversed;

            if (xvy) {
                dtic = getTicDelta(ry1, ry2, ndy);
                tic1 = getTicStart(ry1, ry2, dtic);
                texp = getTicExp(ry1, ry2);
                tic2 = ry2;
                reversed = myy < 0;
            } else if (alignWithGrid) {
                dtic = getTicDelta(rx1, rx2, ndx);
                // This snaps the step to a multiple of 15, or to 15 divided by a whole number, so
                // ticks land on the grid. For example, 40 becomes 30 and 4 becomes 15/4 = 3.75.
                dtic = (dtic >= 15) ? Math.floor(dtic / 15) * 15 : 15 / Math.ceil(15 / dtic);
                // The 0.01 tolerance keeps a tick at a left edge sitting just above a multiple.
                // For example, rx1 = 30.005 with a step of 15 still starts at 30.
                tic1 = Math.ceil((rx1 - 0.01) / dtic) * dtic;

                tic2 = rx2 / dtic * dtic;

                texp = getTicExp(rx1 + xOff, rx2 + xOff);
                reversed = mxx < 0;
            } else {
                dtic = getTicDelta(rx1, rx2, ndx);
                // The start is found in offset coordinates and shifted back, so the printed values
                // (tic + xOff) fall on round numbers.
                tic1 = getTicStart(rx1 + xOff, rx2 + xOff, dtic) - xOff;
                texp = getTicExp(rx1 + xOff, rx2 + xOff);
                tic2 = rx2;
                reversed = mxx < 0;
            }
            double time0 = 0;

            if (timecodeLayer != null && timecodeLayer.getXUnits() == 1) {
                PlotFile pf = timecodeLayer.getFile();
                // Time values are shifted by the file's first time relative to its start, so date
                // labels show absolute time.
                time0 = pf.getTimeAt(0) - pf.getXStart();
            }
            // Date formatting is chosen from the value at the far end of the axis.
            boolean hDateStr = useDateString(hUnits, tic2 + time0);

            int tsl;
            int x, x1, x2;
            int lastLeft = ixl;
            int lastRight = ixr;
            int myexp;

            // Readout bit 0x8000000 turns on the exponent display. Labels are then scaled by
            // 10^-texp and the exponent is printed separately.
            if ((readout & 0x8000000) == 0x8000000) {
                myexp = texp - xMult;
            } else {
                myexp = 0;
            }

            double tmul = Math.pow(10, -xMult);
            if (myexp != 0) {
                tmul = Math.pow(10, -texp);
            }

            // The pattern gains one decimal place for each factor of 10 the scaled step is below
            // 1. A step near adjFormat (2.5 or 7.5) also gets one. For example, a step of 0.05
            // gives "#0.##" and a step of 2.5 gives "#0.#".
            double dtmp = tmul * dtic;
            String tmpstr = dtmp < 1 || Math.abs(dtmp - adjFormat) < 0.1 ? "#0." : "#0";
            for (dtmp = tmul * dtic; dtmp < 1 || Math.abs(dtmp - adjFormat) < 0.1; dtmp *= 10) {
                tmpstr = tmpstr + "#";
            }

            DecimalFormat hticnf = new DecimalFormat(tmpstr);

            // A zero step, or one too small to change tic, would make the loop below never end, so
            // no ticks are drawn.
            if ((dtic != 0) && (tic1 + dtic != tic1)) {
                // in Lon grid option, longitude labels past the default maximum also show their wrapped value
                boolean isLatLonContinuousView = (view == 14);

                if (rhel10PoppedPlotDebug && ((axis & 0x40000) != 0)) {
                    System.out.println("MPlot.drawAxis y:" + (iyb + ta + 5) + " iyb:" + iyb + " ta:" + ta + " lblMarg:" + lblMarg);

                }

                for (double tic = tic1; tic <= tic2 + 0; tic += dtic) {
                    // With xvy the horizontal axis shows y data, so pixels come from getiy.
                    x = xvy ? getiy(tic) : getix(tic);

                    if ((axis & 0x2000) != 0) {
                        gfx.drawLine(x, iyt, x, iyt - ticSize);
                    }

                    if ((axis & 0x20000) != 0) {
                        gfx.drawLine(x, iyb, x, iyb + ticSize);
                    }

                    if ((axis & 2) != 0) {
                        gfx.setColor(gridc);
                        gfx.drawLine(x, iy1, x, iy2);
                        gfx.setColor(theme.cfg);
                    }

                    // Ticks and grid are already drawn, so with no labels requested this tick is
                    // done.
                    if ((axis & (0x40000 | 0x4000)) == 0) {
                        continue;
                    }

                    if (hDateStr) {
                        tmpstr = formNumber(tic + xOff + time0, 0, -4);
                    } else if (isLatLonContinuousView) {
                        double displayTic = tic * tmul;
                        tmpstr = hticnf.format(displayTic);

                        // A wrapped label shows both values. With orx2 above 180, a tick at 200
                        // reads "-160(200)".
                        if ((orx2 > LONGITUDE_DEFAULT_MAX) && (displayTic > LONGITUDE_DEFAULT_MAX)) {
                            displayTic -= LONGITUDE_RANGE;
                            tmpstr = hticnf.format(displayTic) + "(" + tmpstr + ")";
                        }
                    } else {
                        tmpstr = hticnf.format((tic + xOff) * tmul);
                    }

                    //check if the tick label string overlaps on/collides with left or right labels
                    tsl = tw * tmpstr.length();
                    // A label overlapping the previous one is skipped. The only exception is the
                    // edge label, which is pinned against the last edge instead.
                    x1 = x - tsl / 2;
                    if (x1 < lastLeft) {
                        // When the axis is reversed, the last tick is drawn leftmost.
                        boolean isLeftmostLabel = reversed ? (tic + dtic > tic2) : (tic <= tic1);
                        if ( isLeftmostLabel ) {
                            x1 = lastLeft;
                        } else {
                            continue;
                        }
                    }

                    if (x1 + tsl > lastRight) {
                        // if the label collides with right tick label
                        boolean isRightmostLabel = reversed ? (tic <= tic1) : (tic + dtic > tic2);
                        if ( isRightmostLabel ) {
                            // a label like -10(350) is cut back to -10 to fit
                            if ( isLatLonContinuousView ) {
                                int startExtendedPortion = tmpstr.indexOf( '(' );
                                if ( startExtendedPortion >= 0 ) {
                                    tmpstr = tmpstr.substring( 0, startExtendedPortion );
                                    tsl = tw * tmpstr.length();
                                }
                            }
                            x1 = lastRight - tsl;
                            // In a reversed axis tic1 sits at the right, and its exponent text is
                            // drawn after it. This shift leaves room for that text.
                            if ( reversed && myexp != 0 ) {
                                x1 -= 4 * tw;
                            }
                        } else {
                            continue;
                        }
                    }

                    // Labels fill from the side tic1 is on. The free edge moves past this label
                    // plus half a character of spacing.
                    if (reversed) {
                        lastRight = x1 - tw / 2;
                    } else {
                        lastLeft = x1 + tw / 2 + tsl;
                    }

                    String prefix;
                    if ((axis & 0x4000) != 0) {
                        gfx.drawString(tmpstr, x1, iyt - lblMarg);
                    }

                    if ((axis & 0x40000) != 0) {
                        gfx.drawString(tmpstr, x1, iyb + ta + lblMarg);
                    }

                    // Only the first tick gets the exponent or date suffix.
                    if (tic != tic1) {
                        continue;
                    }

                    x2 = x1 + tsl + tw;
                    prefix = "";
                    if (hDateStr) {
                        // Day text is only added past one day (86400). It is appended to the
                        // horizontal units label further down.
                        hDateTxt = (tic > 24 * 60 * 60) ? " [" + formNumber(tic, 0, -5) + "]" : "";
                    } else if (myexp != 0) {
                        prefix = "E" + myexp;
                        // This reserves about 3 characters for the exponent so the next label does
                        // not overlap it.
                        if (!reversed)
                            lastLeft += tw * 3;
                    }

                    if ((axis & 0x4000) != 0) {
                        gfx.drawString(prefix, x2, iyt - lblMarg);
                    }

                    if ((axis & 0x40000) != 0) {
                        gfx.drawString(prefix, x2, iyb + ta + lblMarg);
                    }
                }
            }
        }
        /*
         *
         * Vertical (y) axis ticks and labels.
         *
         */
        if ((axis & 0x662) != 0)
        {
            double dtic, ticDeltaY;
            double tic1, tic2;
            double tic, time0;
            boolean reversed;
            boolean vDateStr;
            int texp;
            int myexp;
            int tsl;
            int y, y1, y2;
            int lastTop, lastBtm;
            // This starts far from any pixel row, so the first label is never treated as crowded.
            int tlast = 10000;

            if (xvy) {
                dtic = getTicDelta(rx1, rx2, ndx);
                tic1 = getTicStart(rx1, rx2, dtic);
                texp = getTicExp(rx1, rx2);
                tic2 = rx2;
                reversed = mxx < 0;
                // This is the pixel distance between adjacent ticks. It is used to thin labels
                // when ticks are close.
                ticDeltaY = Math.abs(getix(tic1) - getix(tic1 + dtic));
            } else if (alignWithGrid) {
                dtic = getTicDelta(ry1, ry2, ndy);
                dtic = (dtic >= 15) ? Math.floor(dtic / 15) * 15 : 15 / Math.ceil(15 / dtic);
                tic1 = Math.ceil((ry1 - 0.01) / dtic) * dtic;
                tic2 = ry2 / dtic * dtic;
                texp = getTicExp(ry1, ry2);
                reversed = myy < 0;
                ticDeltaY = Math.abs(getiy(tic1) - getiy(tic1 + dtic));
            } else {
                dtic = getTicDelta(ry1, ry2, ndy);
                tic1 = getTicStart(ry1, ry2, dtic);
                texp = getTicExp(ry1, ry2);
                tic2 = ry2;
                reversed = myy < 0;
                ticDeltaY = Math.abs(getiy(tic1) - getiy(tic1 + dtic));
            }

            time0 = 0;
            if (timecodeLayer != null && timecodeLayer.getYUnits() == 1) {
                PlotFile pf = timecodeLayer.getFile();
                time0 = pf.getTimeAt(0) - pf.getStart();
            }

            vDateStr = useDateString(vUnits, tic2 + time0);
            lastTop = iyt;
            lastBtm = iyb;

            if ((readout & 0x8000000) == 0x8000000) {
                myexp = texp - yMult;
            } else {
                myexp = 0;
            }

            double tmul = Math.pow(10, -yMult);
            if (myexp != 0) {
                tmul = Math.pow(10, -texp);
            }

            double dtmp = tmul * dtic;
            String tmpstr = (dtmp < 1 || Math.abs(dtmp - adjFormat) < 0.1) ? "#0." : "#0";

            for (dtmp = tmul * dtic; dtmp < 1 || Math.abs(dtmp - adjFormat) < 0.1; dtmp *= 10) {
                tmpstr = tmpstr + "#";
            }

            DecimalFormat vticnf = new DecimalFormat(tmpstr);
            if ((dtic != 0) && (tic1 + dtic != tic1)) {
                for (tic = tic1; tic <= tic2 + 0; tic += dtic) {
                    y = xvy ? getix(tic) : getiy(tic);
                    if ((axis & 0x20) != 0) {
                        gfx.drawLine(ixl, y, ixl - ticSize, y);
                    }

                    if ((axis & 0x200) != 0) {
                        gfx.drawLine(ixr, y, ixr + ticSize, y);
                    }

                    if ((axis & 2) != 0) {
                        gfx.setColor(gridc);
                        gfx.drawLine(ix1, y, ix2, y);
                        gfx.setColor(theme.cfg);
                    }

                    if ((axis & (0x400 | 0x40)) == 0)
                        continue;

                    // In a reversed axis, values decrease downward from the top, so the end roles
                    // swap.
                    boolean isTopmostLabel = reversed ? (tic + dtic >= tic2) : (tic <= tic1);
                    boolean isBtmmostLabel = reversed ? (tic <= tic1) : (tic + dtic >= tic2);

                    if (vDateStr) {
                        tmpstr = formNumber(tic + time0, 0, -4);
                        tsl = tw * tmpstr.length();
                        y1 = y - tsl / 2;
                        vDateTxt = (tic > 24 * 60 * 60) ? " [" + formNumber(tic, 0, -5) + "]" : "";
                        if (y1 < lastTop || y1 + tsl > lastBtm)
                            continue;
                        if (reversed) {
                            lastBtm = y1 - tw / 2;
                        } else {
                            lastTop = y1 + tw / 2 + tsl;
                        }

                        if ((axis & 0x40) != 0) {
                            drawVerticalText(gfx, tmpstr, ixl - 4 * tw, y1);
                        }

                        if ((axis & 0x400) != 0) {
                            drawVerticalText(gfx, tmpstr, ixr + 3 + tw, y1);
                        }
                    } else {
                        // Labels are crowded when they sit within three text heights of the last
                        // label actually drawn.
                        boolean threeCharFromLastLabel = Math.abs(y - tlast) < ta * 3;
                        // Labels sit 2 pixels above the tick's row.
                        y2 = y1 = y - 2;

                        tmpstr = vticnf.format(tic * tmul);
                        
                        // This trims formatted values ending in ".000000" down to their integer
                        // part.
                        int ip = tmpstr.indexOf(".000000");
                        if (ip > 0) {
                            tmpstr = tmpstr.substring(0, ip);
                        }

                        if ((axis & 0x2000000) != 0) {
                            // labels drawn as stacked text
                            if (myexp != 0) {
                                // Zero gets no exponent suffix.
                                if (Double.parseDouble(tmpstr) != 0) {
                                    tmpstr = tmpstr + "E" + myexp;
                                }
                            }

                            tsl = tw * tmpstr.length();
                            y1 = y - tsl / 2;
                            if (y1 < lastTop) {
                                // An edge label is pinned only while room remains between lastTop
                                // and lastBtm. Otherwise it is skipped.
                                if ( isTopmostLabel && lastTop + tsl < lastBtm ) {
                                    y1 = lastTop;
                                } else {
                                    continue;
                                }
                            }
                            if (y1 + tsl > lastBtm) {
                                if ( isBtmmostLabel && lastBtm - tsl > lastTop ) {
                                    y1 = lastBtm - tsl;
                                } else {
                                    continue;
                                }
                            }

                            if (reversed) {
                                lastBtm = y1 - tw / 2;
                            } else {
                                lastTop = y1 + tw / 2 + tsl;
                            }

                            if ((axis & 0x40) != 0) {
                                drawVerticalText(gfx, tmpstr, ixl - 3 * tw, y1);
                            }

                            if ((axis & 0x400) != 0) {
                                drawVerticalText(gfx, tmpstr, ixr + 3 + tw, y1);
                            }
                        } else {

                            // In crowded stretches only the topmost and bottommost labels are
                            // kept.
                            if ( !threeCharFromLastLabel || isTopmostLabel || isBtmmostLabel ) {

                                boolean isNextToTopLabel = reversed ? ( (tic + 2 * dtic >= tic2) && !isTopmostLabel ) : ( (tic - dtic <= tic1) && !isTopmostLabel );
                                boolean isNextToBtmLabel = reversed ? ( (tic - dtic <= tic1) && !isBtmmostLabel ) : ( (tic + 2 * dtic >= tic2) && !isBtmmostLabel );

                                // When ticks are under three text heights apart, the neighbors of
                                // the end labels are dropped so the ends stay readable.
                                if (ticDeltaY < ta * 3) {
                                    // top and btn labels may collide  with the label next to them
                                    if ( isNextToTopLabel || isNextToBtmLabel ) {
                                        continue;
                                    }
                                }

                                int tl = tmpstr.length();
                                // The first label being longer than 4 characters with flag
                                // 0x4000000 set redraws the whole axis, borders and horizontal
                                // side included, in stacked mode and returns that result. It
                                // cannot recurse again because flag 0x2000000 sends every label
                                // down the stacked branch.
                                if (tic == tic1 && tl > 4 && (axis & 0x4000000) != 0) {
                                    // first label too long: redraw all labels as stacked text
                                    return drawAxis(g, axis | 0x2000000);
                                }

                                // keep the top label clear of the top tick marks
                                int spaceForTopTick = ((axis & 0x66002) == 0) ? 0 : ticSize;
                                // Without top labels, the top label is pushed down to clear the
                                // top border and its ticks.
                                if (((axis & 0x4000) == 0) && (y1 - ta < lastTop + 3)) {
                                    y1 = y2 = lastTop + ta - spaceForTopTick;
                                }

                                // long values: fraction digits go on extra lines below the integer part
                                if (tl > 4) {
                                    // This splits long values across lines. "1234.5" draws ".500"
                                    // one line below, then "1234". In "123.456789", ".456" goes on
                                    // the second line, "789" on the third and "123" on the tick.
                                    if ((ip = tmpstr.indexOf('.')) > 0) {

                                        y2 = y + ta;
                                        
                                        String tmpstrp = tmpstr.substring( ip, Math.min( ip + 4, tl ) );
                                        while ( tmpstrp.length() < 4 ) {
                                            tmpstrp += "0";
                                        }

                                        if ((axis & 0x40) != 0) {
                                            gfx.drawString( tmpstrp, ixl - 4 * tw - 2, y2 );
                                        }

                                        if ((axis & 0x400) != 0) {
                                            gfx.drawString( tmpstrp, ixr + 3, y2 );
                                        }

                                        if (tl > ip + 4) {
                                            y2 = y + ta + ta;
                                            
                                            tmpstrp = tmpstr.substring( ip + 4, Math.min( ip + 7, tl ) );
                                            while ( tmpstrp.length() < 3 ) {
                                                tmpstrp += "0";
                                            }

                                            if ((axis & 0x40) != 0) {
                                                gfx.drawString( tmpstrp, ixl - 3 * tw - 2, y2 );
                                            }

                                            if ((axis & 0x400) != 0) {
                                                gfx.drawString( tmpstrp, ixr + tw + 3, y2 );
                                            }

                                            tmpstr = tmpstr.substring(0, ip + 4);
                                        }
                                        tmpstr = tmpstr.substring(0, ip);
                                        tl = tmpstr.length();
                                    }

                                }


                                // A value that is still longer than 4 characters, such as one with
                                // no decimal point, is drawn 2 points smaller. The previous font
                                // is then restored.
                                if (tl > 4)
                                {
                                    Font curFont = gfx.getFont();
                                    float newSize = curFont.getSize() - 2;
                                    Font f = curFont.deriveFont(newSize);
                                    gfx.setFont(f);

                                    if ((axis & 0x40) != 0) {
                                        gfx.drawString(tmpstr, ixl - 4 * tw - 2, y1);
                                    }

                                    if ((axis & 0x400) != 0) {
                                        gfx.drawString(tmpstr, ixr + 2, y1);
                                    }

                                    gfx.setFont(curFont);
                                } else if (tl < 4) {
                                    if ((axis & 0x40) != 0) {
                                        gfx.drawString(tmpstr, ixl - 3 * tw - 2, y1);
                                    }

                                    if ((axis & 0x400) != 0) {
                                        gfx.drawString(tmpstr, ixr + tw + 3, y1);
                                    }
                                } else {
                                    if ((axis & 0x40) != 0 ) {
                                        gfx.drawString(tmpstr, ixl - 4 * tw - 2, y1);
                                    }

                                    if ((axis & 0x400) != 0) {
                                        gfx.drawString(tmpstr, ixr + 3, y1);
                                    }
                                }

                                // The exponent goes under the last tick, at y2 + th, so it falls
                                // below any fraction lines drawn for that label.
                                if (tic + dtic > tic2) {
                                    String prefix = "";
                                    if (myexp != 0) {
                                        prefix = "E" + myexp;
                                    }

                                    if ((axis & 0x40) != 0) {
                                        gfx.drawString(prefix, ixl - 4 * tw, y2 + th);
                                    }

                                    if ((axis & 0x400) != 0) {
                                        gfx.drawString(prefix, ixr + 3 + tw, y2 + th);
                                    }
                                }

                                // Only drawn labels update tlast, so skipped ticks do not affect
                                // crowding.
                                tlast = y;
                            }
                        }
                    }
                }
            }
        }

        /*
         * Draw Scroll Bars (Hor and Vert)
         */

        isyx = isxy = -100;
        // The bar goes beside the bottom labels, else the top labels, else the bottom border, else
        // the top border.
        if (((scroll & 1) > 0) && ((axis & 0x4) != 0)) {
            if ((axis & 0x40000) != 0) {
                isxy = iyb;
            } else if ((axis & 0x4000) != 0) {
                isxy = iyt;
            } else if ((axis & 0x10000) != 0) {
                isxy = iyb;
            } else if ((axis & 0x1000) != 0) {
                isxy = iyt;
            }

            int x1 = Math.max(ix1, isx - isxd);
            int x2 = Math.min(ix2, isx + isxd);

            if (isxy > 0) {
                // These flags mark a thumb lying wholly outside the plot area.
                isLowHScroll = x2 <= ix1;
                isHighHScroll = x1 >= ix2;

                // The thumb is at least 8 pixels wide. Past the far edge it is drawn ending at
                // that edge.
                int rectX = isHighHScroll ? x2 - 7 : x1 - 1;
                int rectWidth = Math.max(x2 - x1, 8);
                int lineX1 = Math.min(x1, x2 - 2);
                int lineX2 = Math.min(x2 - 2, x1 + 2);

                gfx.drawRect(rectX, isxy - 2, rectWidth, 4);
                gfx.setColor(theme.cwfh);
                gfx.drawLine(lineX1, isxy, lineX2, isxy);
                gfx.setColor(theme.cfg);
            }
        }

        if (((scroll & 2) > 0) && ((axis & 0x8) != 0)) {
            if ((axis & 0x400) != 0) {
                isyx = ixr;
            } else if ((axis & 0x40) != 0) {
                isyx = ixl;
            } else if ((axis & 0x100) != 0) {
                isyx = ixr;
            } else if ((axis & 0x10) != 0) {
                isyx = ixl;
            }

            int y1 = Math.max(iy1, isy - isyd);
            int y2 = Math.min(iy2, isy + isyd);

            if (isyx > 0) {
                isLowVScroll = y2 <= iy1;
                isHighVScroll = y1 >= iy2;

                int rectY = isHighVScroll ? y2 - 7 : y1 - 1;
                int rectWidth = Math.max(y2 - y1, 8);
                int lineY1 = Math.min(y1, y2 - 2);
                int lineY2 = Math.min(y2 - 2, y1 + 2);

                gfx.drawRect(isyx - 2, rectY, 4, rectWidth);
                gfx.setColor(theme.cwfh);
                gfx.drawLine(isyx, lineY1, isyx, lineY2);
                gfx.setColor(theme.cfg);
            }
        }

        /*
         *
         * Axis label
         *
         */

        if (((axis & 0x88880) != 0) && is2D) {
            String vUnitsStr, hUnitsStr;

            if (xvy) {
                if (customXAxisLabel != null) {
                    vUnitsStr = customXAxisLabel;
                } else {
                    vUnitsStr = DataFile.getUnitsName(getXUnits(), xnf.getCmult());
                }

                if (customYAxisLabel != null) {
                    hUnitsStr = customYAxisLabel;
                } else {
                    hUnitsStr = DataFile.getUnitsName(getYUnits(), ynf.getCmult());
                }
            } else {
                if (customXAxisLabel != null) {
                    hUnitsStr = customXAxisLabel;
                } else {
                    hUnitsStr = DataFile.getUnitsName(getXUnits(), xnf.getCmult());
                }

                if (customYAxisLabel != null) {
                    vUnitsStr = customYAxisLabel;
                } else {
                    vUnitsStr = DataFile.getUnitsName(getYUnits(), ynf.getCmult());
                }
            }

            int top = iyt - 4;
            int bottom = iyb + 4 + 10;
            int left = ixl - 6 - 10;
            int right = ixr + 4;

            if ((axis & 0x4000) != 0) {
                top -= 12;
            }

            if ((axis & 0x40000) != 0) {
                bottom += 12;
            }

            if ((axis & 0x40) != 0) {
                left -= 4 * tw;
            }

            if ((axis & 0x400) != 0) {
                right += 4 * tw;
            }

            // Units 0 and 30 get no axis label unless a custom label is set.
            boolean drawH = (hUnits != 0 && hUnits != 30) || (!xvy && customXAxisLabel != null)
                    || (xvy && customYAxisLabel != null);
            boolean drawV = (vUnits != 0 && vUnits != 30) || (xvy && customXAxisLabel != null)
                    || (!xvy && customYAxisLabel != null);

            if (drawH) {
                hUnitsStr = hUnitsStr + hDateTxt;
                // Centering assumes about 6 pixels per character.
                int offset = (ixr - ixl - hUnitsStr.length() * 6) / 2;
                if ((axis & 0x8000) != 0) {
                    gfx.drawString(hUnitsStr, ix1 + offset, top);
                }
                if ((axis & 0x80000) != 0) {
                    gfx.drawString(hUnitsStr, ixl + offset, bottom);
                }
            }

            if (drawV) {
                vUnitsStr = vUnitsStr + vDateTxt;
                // The offset is negative so that a 6-pixel-per-character string is centered
                // between iyt and iyb.
                int offset = (iyt - iyb + vUnitsStr.length() * 6) / 2;

                if ((axis & 0x80) != 0) {
                    drawVerticalText(gfx, vUnitsStr, left, iyt - offset);
                }

                if ((axis & 0x800) != 0) {
                    drawVerticalText(gfx, vUnitsStr, right, iyt - offset);
                }
            }
        }

        return 0;
    }

	/**
	 * Set the maximum compression factor for segmented plot lines. Lines with
	 * more than 256 points whose points-per-pixel ratio exceeds this value are
	 * drawn compressed. Default is 128.
	 * @param value is the maximum compression factor
	 */
	public void setMaxCompression(int value) {
		maxcmp = value;
	}

	private static void drawVerticalText(Graphics g, String str, int x, int y) {
		// This needs a Graphics2D. The rotated font is derived from the current font, and the
		// current font is restored before returning.
		Graphics2D g2d = (Graphics2D) g;
		AffineTransform at = AffineTransform.getRotateInstance(-Math.PI/2.);
		Font font = g2d.getFont();
		Font anotherFont = font.deriveFont(at);
		g2d.setFont(anotherFont);
		// Characters are drawn one at a time, 6 pixels apart, moving up from y + 6*length. The
		// string reads bottom to top and ends 6 pixels below y.
		y += (str.length() * 6);
		for(int i=0; i<str.length(); i++) {
			g.drawChars(str.toCharArray(), i, 1, x + 10, y);
			y -= 6;
		}        
		g2d.setFont(font);
	}

	/**
	 * Returns the optimal tick exponent to use. Search the range and if the maximum 
	 * absolute value is tiny or small, subtract 3 n times.
	 * @param dmin is the minimum value
	 * @param dmax is the maximum value
	 * @return The exponent for the tic spacing.
	 */
	public int getTicExp(double dmin, double dmax) {
		double max = Math.max(Math.abs(dmin), Math.abs(dmax));
		if(max == 0) return 0;
		// .1447648 is 1/(3·ln 10), so this is log10(max/2)/3 truncated toward zero. For max=5000,
		// ln(2500)=7.82 gives 1.13, so 1, and the exponent returned is 3.
		int kengr = (int) (.1447648 * Math.log(max/2.0));
		// The int cast rounds negatives toward zero, so values below 1 step down one more group.
		// max=0.5 gives -0.2, then 0, then -1, so -3.
		if(max < 1.0) kengr--;
		return kengr * 3;
	}

	/**
	 * Returns the tic delta for the specified axis.
	 * @param dmin is the minimum value
	 * @param dmax is the maximum value
	 * @param ndiv is the approximate number of tic marks
	 * @return The optimal tic spacing.
	 */
	public double getTicDelta(double dmin, double dmax, int ndiv) {
		double sig, ddf, nsig, df, dtic;
		final double LN2LOG10 = .43429448190325;

		if(dmax == dmin) return 1;
		double dran = Math.abs(dmax - dmin);
		df = dran/ndiv;
		if(df < 1.e-36) sig = -36;
		else		sig = LN2LOG10 * Math.log(df);
		nsig = Math.floor(sig);
		sig = Math.pow(10, nsig);
		ddf = df / sig;
		if(sig == 0) {
			dtic = 1.0;
		} else if(ddf < 1.75) {
			dtic = sig;
		} else if(ddf < 2.25) {
			dtic = 2 * sig;
		} else if(ddf < 3.5) {
			dtic = 2.5 * sig;
		} else if(ddf < 7) {
			dtic = 5 * sig;
		} else {
			dtic = 10 * sig;
		}
		return dtic;
	}

	/**
	 * Returns the pretty value to start plotting the axis at.
	 * @param dmin is the minimum value
	 * @param dmax is the maximum value
	 * @param dtic is the tic spacing delta
	 * @return The tic start value.
	 */
	public double getTicStart(double dmin, double dmax, double dtic) {
		double dpad;
		if(dmax > dmin) {
			if(dmin >= 0) dpad = 0.995;
			else	      dpad = -0.005;
		} else {
			if(dmin >= 0) dpad = 0.005;
			else	      dpad = -0.995;
		}
		// Only the magnitude of the spacing is used; direction comes from comparing dmax with
		// dmin.
		dtic = Math.abs(dtic);
		// dpad rounds dmin/dtic so the first tic falls on the data side of dmin, with 0.005 of a
		// step as tolerance. On a rising axis, dmin=3 and dtic=2 give floor(2.495)=2, so the tic
		// is at 4.
		double dtic1 = dtic * Math.floor(dmin/dtic + dpad);
		// Negative dmin is padded one step too far down, and this adds that step back. dmin=-3 and
		// dtic=2 give floor(-1.505)=-2, then -4+2, so the tic is at -2. On a falling axis,
		// floor(-2.495)=-3 gives -6+2=-4, at or below dmin.
		if(dmin < 0) 
			dtic1 += dtic;
		return dtic1;
	}

	/**
	 * Set the color contrast.
	 * @param mode -1 toggle, 0 off, 1 on
	 */
	public void setContrast(int mode) {
		int oldoptions = options;
		// Contrast is bit 8 of options. Any other mode value changes nothing, and refresh runs
		// only if the bit changed.
		if(mode == 0)  options &= ~8;
		if(mode == 1)  options |= 8;
		if(mode == -1) options ^= 8;
		if(options != oldoptions) refresh();
	}

	/**
	 * Computes the window coordinate of a point.
	 * @param x is the x-coordinate 
	 * @return The x-window coordinate
	 */
	public int getix(double x) {
		// mxx is pixels per unit and mxb the pixel offset. The cast truncates toward zero.
		return (int)(x*mxx+mxb);
	}

	/**
	 * Computes the window coordinate of a point.
	 * @param y is the y-coordinate 
	 * @return The y-window coordinate
	 */
	public int getiy(double y) {
		// View 12 with viewMerc set maps y through viewMerc.ry2iy. Otherwise y uses the linear
		// myy/myb scale, like getix.
		if(view == 12 && viewMerc != null)
			return viewMerc.ry2iy(y);
		else
			return (int)(y*myy+myb);
	}

	public void drawCircleLonLat(double lon, double lat, double radius, int div, Line line) {
		drawCircleLonLat(lon, lat, radius, div, line, gc);
	}

	/**
	 * Draws a circle of specified radius at a specified glon/glat.
	 * @param lon     the circle center longitude in degrees
	 * @param lat     the circle center latitude in degrees
	 * @param radius  is the circle radius in degrees
	 * @param div     is the number of segments (-1 for default)
	 * @param line    defines the line attributes to use
	 * @param gc      specifies the graphics context
	 */
	public void drawCircleLonLat(double lon, double lat, double radius, int div, Line line, Graphics gc) {
		// div=-1 selects 90 segments. buf holds div+1 points as lon, lat pairs.
		if(div == -1) div = 90;
		int port = div + 1;
		double [] buf = new double[port * 2];
		int i;
		double ang = 0;
		// At a pole every bearing gives the same latitude, so a ring of constant latitude is built
		// at longitudes 0, 360/div and so on.
		if(lat >= 90 || lat <= -90) {
			double deg = 360.0 / div;
			for(i=0; i<buf.length && !cancel; i+=2) {
				buf[i+0] = ang;
				buf[i+1] = lat == 90 ? 90 - radius : -90 + radius;
				ang += deg;
			}
		} else {
			double w = 2 * Math.PI / div;
			// Step 1: Convert degrees to radians.
			double nlat = Math.toRadians(lat);
			// cosagp and sinagp are the cosine and sine of the colatitude, hence the sine and
			// cosine of the latitude.
			double cosagp = Math.sin(nlat);
			double sinagp = Math.cos(nlat);
			double glona = Math.toRadians(radius);
			double cosgl = Math.cos(glona);
			double singl = Math.sin(glona);
			for(i=0; i<port*2 && !cancel; i+=2) {
				// Step 2: Compute the latitude.
				double ln = Math.asin(cosagp*cosgl + sinagp*singl*Math.cos(ang));
				buf[i+1] = Math.toDegrees(ln);

				// Step 3: Compute the longitude.
				double ln2 = Math.atan2(Math.sin(ang)*singl*sinagp, cosgl-cosagp*Math.sin(ln)); 
				buf[i+0] = Math.toDegrees(ln2) + lon;
				ang += w;
			}
		}
		// The last of the div+1 points is set equal to the first so the outline closes exactly.
		buf[buf.length-2] = buf[0];
		buf[buf.length-1] = buf[1];
		drawLine(buf, 0, 2, buf.length/2, line, 18, gc, true);
	}

	/**
	 * Draws a line in longitude/latitude coordinates. 
	 * @param buf specifies the buffer array containg the coordinates.
	 * @param off specifies the buffer offset.
	 * @param dim specifies the dimension (total degrees of freedom).
	 * @param npts specifies the number of points to plot.
	 * @param line specifies the line specification to use.
	 */
	public void drawLineLonLat(double [] buf, int off, int dim, int npts, Line line) {
		drawLine(buf, off, dim, npts, line, 18);
	}

	/**
	 * Draws a line segment given a set of (x,y) coordinates. 
	 * @param buf specifies the buffer array containg the coordinates.
	 * @param off specifies the buffer offset.
	 * @param dim specifies the dimension (total degrees of freedom).
	 * @param npts specifies the number of points to plot.
	 * @param line specifies the line specification to use.
	 * @param xstart is the starting x-coordinate value
	 * @param xdelta is the starting x-coordinate delta
	 * @return the updated buffer offset.
	 */
	public int drawLine(float [] buf, int off, int dim, int npts, Line line, double xstart, double xdelta) {
		// Each pass converts as many points as pix holds. pix.off is the count consumed, so off
		// advances by dim times that and the loop resumes there.
		while(npts > 0 && buf != null) {
			int n = viewer.rwc2pix(buf, off, dim, npts, pix, xstart, xdelta);

			// Screen compress the line.
			int pt1 = xvy ? pix.x[Math.max(0,n-1)] : pix.x[0];
			int pt2 = xvy ? pix.x[0] : pix.x[Math.max(0,n-1)];
			// Kept at least 1 so a run that falls in one pixel column cannot divide by zero.
			int d = Math.max(1, Math.abs(pt2 - pt1));
			// A negative count asks drawPixels for compressed drawing. It is used for lines over
			// 256 points that average more than maxcmp points per pixel column. For example, 10000
			// points over 50 columns gives 200, which is above the default of 128.
			if(n > 256 && (n / d) > maxcmp) {
				n = -n;
			}

			if(xvy) 
				drawPixels(pix.y, pix.x, n, line);
			else
				drawPixels(pix.x, pix.y, n, line);
			npts -= pix.off;
			off += dim * pix.off;
		}
		return off;
	}

	/**
	 * Draws a line segment given a set of (x,y) coordinates. 
	 * @param buf specifies the buffer array containg the coordinates.
	 * @param off specifies the buffer offset.
	 * @param dim specifies the dimension (total degrees of freedom).
	 * @param npts specifies the number of points to plot.
	 * @param line specifies the line specification to use.
	 * @param xstart is the starting x-coordinate value
	 * @param xdelta is the starting x-coordinate delta
	 * @return the updated buffer offset.
	 */
	public int drawLine(double [] buf, int off, int dim, int npts, Line line, double xstart, double xdelta) {
		while(npts > 0 && buf != null) {
			int n = viewer.rwc2pix(buf, off, dim, npts, pix, xstart, xdelta);

			// Screen compress the line.
			int pt1 = xvy ? pix.x[Math.max(0,n-1)] : pix.x[0];
			int pt2 = xvy ? pix.x[0] : pix.x[Math.max(0,n-1)];
			int d = Math.max(1, Math.abs(pt2 - pt1));
			if(n > 256 && (n / d) > maxcmp) {
				n = -n;
			}

			if(xvy) 
				drawPixels(pix.y, pix.x, n, line);
			else
				drawPixels(pix.x, pix.y, n, line);
			npts -= pix.off;
			off += dim * pix.off;
		}
		return off;
	}

	/**
	 * Draws a line segment given a set of (x,y) coordinates.
	 * @param buf specifies the buffer array containg the coordinates.
	 * @param off specifies the buffer offset.
	 * @param dim specifies the dimension (total degrees of freedom).
	 * @param npts specifies the number of points to plot.
	 * @param line specifies the line specification to use.
	 * @return the updated buffer offset.
	 */
	public int drawLine(float [] buf, int off, int dim, int npts, Line line) {
		// Float input uses pix flags 0, while the double overload below uses 16 and the lon/lat
		// callers use 18.
		return drawLine(buf, off, dim, npts, line, 0);
	}

	/**
	 * Draws a line segment given a set of (x,y) coordinates.
	 * @param buf specifies the buffer array containg the coordinates.
	 * @param off specifies the buffer offset.
	 * @param dim specifies the dimension (total degrees of freedom).
	 * @param npts specifies the number of points to plot.
	 * @param line specifies the line specification to use.
	 * @return the updated buffer offset.
	 */
	public int drawLine(double [] buf, int off, int dim, int npts, Line line) {
		return drawLine(buf, off, dim, npts, line, 16);
	}

	int drawLine(double [] buf, int off, int dim, int npts, Line line, boolean highZoomFix) {
		return drawLine(buf, off, dim, npts, line, 16, highZoomFix);
	}

	/**
	 * Draws a line segment given a set of (x,y) coordinates.
	 * @param buf specifies the buffer array containg the coordinates.
	 * @param off specifies the buffer offset.
	 * @param dim specifies the dimension (total degrees of freedom).
	 * @param npts specifies the number of points to plot.
	 * @param line specifies the line specification to use.
	 * @return the updated buffer offset.
	 */
	private int drawLine(float [] buf, int off, int dim, int npts, Line line, int pixFlags) {
		// pix is shared by every drawLine call, so flags is set for this call and cleared to 0
		// before returning.
		pix.flags = pixFlags;
		while(npts > 0 && buf != null) {
			int n = viewer.rwc2pix(buf, off, dim, npts, pix);
			if(xvy) 
				drawPixels(pix.y, pix.x, n, line);
			else
				drawPixels(pix.x, pix.y, n, line);
			npts -= pix.off;
			off += dim * pix.off;
			// Conversion can leave a saved two-point segment in sx/sy. It is drawn after the main
			// points, then the flag is cleared so the next pass does not redraw it.
			if(pix.save) {
				if(xvy) 
					drawPixels(pix.sy, pix.sx, 2, line);
				else
					drawPixels(pix.sx, pix.sy, 2, line);
				pix.save = false;
			}
		}
		pix.flags = 0;
		return off;
	}

	int drawLineContour(double [] buf, int off, int dim, int npts, Line line) {
		pix.flags = 16;
		while(npts > 0 && buf != null) {
			int n = viewer.rwc2pix(buf, off, dim, npts, pix);
			if(xvy) 
				drawPixels(pix.y, pix.x, n, line);
			else
				drawPixels(pix.x, pix.y, n, line);
			npts -= pix.off;
			off += dim * pix.off;
			// Unlike drawLine, the saved part here is drawn with pix.n points, not two.
			if(pix.save) {
				if(xvy)
					drawPixels(pix.sy, pix.sx, pix.n, line);
				else
					drawPixels(pix.sx, pix.sy, pix.n, line);
				pix.save = false;
			}
		}
		pix.flags = 0;
		return off;
	}

	/**
	 * Draws a line segment given a set of (x,y) coordinates.
	 * @param buf specifies the buffer array containg the coordinates.
	 * @param off specifies the buffer offset.
	 * @param dim specifies the dimension (total degrees of freedom).
	 * @param npts specifies the number of points to plot.
	 * @param line specifies the line specification to use.
	 * @return the updated buffer offset.
	 */
	private int drawLine(double [] buf, int off, int dim, int npts, Line line, int pixFlags) {
		return drawLine(buf, off, dim, npts, line, pixFlags, gc, false);
	}

	int drawLine(double [] buf, int off, int dim, int npts, Line line, int pixFlags, boolean highZoomFix) {
		return drawLine(buf, off, dim, npts, line, pixFlags, gc, highZoomFix);
	}

	int drawLine(double [] buf, int off, int dim, int npts, Line line, int pixFlags, Graphics gc) {
		return drawLine(buf, off, dim, npts, line, pixFlags, gc, false);
	}

	int drawLine(double [] buf, int off, int dim, int npts, Line line, int pixFlags, Graphics gc, boolean highZoomFix) {
		pix.flags = pixFlags;
		boolean resetPix = false;

		// At high zoom, lines are converted to double-precision pixels and
		// trimmed to the visible area before drawing.
		boolean highZoomMXX = (view == 13) ? mxx >= 8.947848529166667E08 : mxx >= HIGH_ZOOM_MXX;
		// Trimming needs both the caller's highZoomFix and a zoom at or past the threshold.
		// Otherwise the int Pix path is used.
		boolean trimToVisibleLine = highZoomFix && highZoomMXX;

		DPix dpix = null;
		boolean isContinuous = (view == 14);
		if (trimToVisibleLine){
			dpix = new DPix(npts, 0);
			dpix.flags = pixFlags;
		}

		while(npts > 0 && buf != null) {
			int n;
			int ns = 2;
			int dn = 0;
			int dns = 2;
			// Only views 11, 12 and 14 drawing a patch (line type 8) take the second branch. Every
			// other combination uses the plain conversion.
			if (  !((view == 11 
					|| isContinuous 
					|| view == 12) 
					& (line.isTypeSet(8)))) {
				if (!trimToVisibleLine)
					n = viewer.rwc2pix(buf, off, dim, npts, pix, line.isTypeSet(8));
				else
					n = viewer.rwc2dpix(buf, off, dim, npts, dpix);
			} else {
				if (!trimToVisibleLine) {
					n = viewer.rwc2pix(buf, off, dim, npts, pix, line.isTypeSet(8));
				} else {
					n = viewer.rwc2dpixClip(buf, off, dim, npts, this, dpix);
					ns = isContinuous ? ns : dpix.n;
				}
				resetPix = true; // pix is reallocated once drawing is done
			}
			if (!trimToVisibleLine) {

				if(xvy) 
					drawPixels(pix.y, pix.x, n, line, gc);
				else
					drawPixels(pix.x, pix.y, n, line, gc);
				npts -= pix.off;
				off += dim * pix.off;
				if(pix.save) {
					if(xvy) 
						drawPixels(pix.sy, pix.sx, pix.n, line, gc);
					else
						drawPixels(pix.sx, pix.sy, pix.n, line, gc);
					pix.save = false;
				}
			} else {
				if (line.isTypeSet(8)){ // patches are closed polygons
					boolean isViewAreaInsidePolygon = false;
					// Rectangle2D.Double takes x, y, width and height, so ix21 and iy21 serve as
					// the plot area's width and height.
					Rectangle2D.Double viewArea = new Rectangle2D.Double(ix1, iy1, ix21, iy21);
					GeometricUtil.LineSegmentGroup[] intersectingLineSegGrp = 
							GeometricUtil.polygonRectangleIntersect(dpix.x, dpix.y, dpix.off,0,viewArea);
					// A null result means no edge crosses the view. allOrNone then tells a polygon
					// that encloses the view from one that misses it.
					if (intersectingLineSegGrp == null){
						intersectingLineSegGrp = GeometricUtil.allOrNone(dpix.x, dpix.y, dpix.off, 0, viewArea);
						if (intersectingLineSegGrp == null){ // neither inside the window nor traverses window
							return off;
						} else {
							isViewAreaInsidePolygon = true;
						}
					}
					// polygon intersects the view area in at most one group and does not enclose it
					if (intersectingLineSegGrp.length <= 1 && !isViewAreaInsidePolygon){
						// connectTheDots returns the x array at [0] and the y array at [1]. xvy
						// swaps them when drawing.
						int[][] lineSegmentGroup = GeometricUtil.connectTheDots(intersectingLineSegGrp[0].xcoords, 
								intersectingLineSegGrp[0].ycoords, 
								intersectingLineSegGrp[0].entry, 
								intersectingLineSegGrp[0].exit, 
								viewArea, 
								dpix.x, dpix.y, npts, 0);
						if(xvy) 
							drawPixels(lineSegmentGroup[1], lineSegmentGroup[0], lineSegmentGroup[1].length, line, gc);
						else
							drawPixels(lineSegmentGroup[0], lineSegmentGroup[1], lineSegmentGroup[1].length, line, gc);
						if (dpix.save) {
							//repeat intersection test for sx and sy
							intersectingLineSegGrp = 
									GeometricUtil.polygonRectangleIntersect(dpix.sx, dpix.sy, dpix.off,0,viewArea);
							if (intersectingLineSegGrp == null) 
								return off; // then last pixel pair is outside viewarea

							//repeat connect the dots for sx and sy
							lineSegmentGroup = GeometricUtil.connectTheDots(intersectingLineSegGrp[0].xcoords, 
									intersectingLineSegGrp[0].ycoords, 
									intersectingLineSegGrp[0].entry, 
									intersectingLineSegGrp[0].exit, 
									viewArea, 
									dpix.sx, dpix.sy, npts, 0);
							// Draw the connected segments once per intersection group
							for (int i = 0; i < intersectingLineSegGrp.length; i++){
								if(xvy) 
									drawPixels(lineSegmentGroup[1], lineSegmentGroup[0], lineSegmentGroup[1].length, line, gc);
								else
									drawPixels(lineSegmentGroup[0], lineSegmentGroup[1], lineSegmentGroup[1].length, line, gc);
								dpix.save = false;
							}
						}
					}
					else { // multiple intersection line segment groups
						for (int i = 0; i < intersectingLineSegGrp.length; i++){
							if(xvy) 
								drawPixels(intersectingLineSegGrp[i].ycoords, 
										intersectingLineSegGrp[i].xcoords, 
										intersectingLineSegGrp[i].ycoords.length, 
										line, gc);
							else
								drawPixels(intersectingLineSegGrp[i].xcoords, 
										intersectingLineSegGrp[i].ycoords, 
										intersectingLineSegGrp[i].ycoords.length, 
										line, gc);
						}
						if (dpix.save) 	{
							//repeat intersection test for sx and sy
							intersectingLineSegGrp = 
									GeometricUtil.polygonRectangleIntersect(dpix.sx, dpix.sy, dpix.off,0,viewArea);
							if (intersectingLineSegGrp == null) return off; // then last pixel pair is outside viewarea 
							for (int i = 0; i < intersectingLineSegGrp.length; i++){
								if(xvy) 
									drawPixels(intersectingLineSegGrp[i].ycoords, 
											intersectingLineSegGrp[i].xcoords, 
											intersectingLineSegGrp[i].ycoords.length, 
											line, gc);
								else
									drawPixels(intersectingLineSegGrp[i].xcoords, 
											intersectingLineSegGrp[i].ycoords, 
											intersectingLineSegGrp[i].ycoords.length, 
											line, gc);
								dpix.save = false;
							}
						}
					}
					npts -= dpix.off;                         
					off += dim * dpix.off;
				} else { // plain lines

					Pix [] lineGrps = viewer.dpix2viewablePix(dpix, n, dn);
					if (lineGrps != null){
						for (int g = 0; g < lineGrps.length; g++){
							if (xvy){
								drawPixels(lineGrps[g].y, lineGrps[g].x, lineGrps[g].n, line, gc);
							}
							else{
								drawPixels(lineGrps[g].x, lineGrps[g].y, lineGrps[g].n, line, gc);
							}
							if(lineGrps[g].save) {
								if(xvy) 
									drawPixels(lineGrps[g].sy, lineGrps[g].sx, dns, line, gc);
								else
									drawPixels(lineGrps[g].sx, lineGrps[g].sy, dns, line, gc);
								dpix.save = false;
							}
						}
					}
					npts -= dpix.off;
					off += dim * dpix.off;
				}
			}
		}
		pix.flags = 0;
		// Any view 11/12/14 patch call replaces pix with a fresh 4096-point buffer. flags is
		// already 0 here, so the new buffer starts cleared.
		if(resetPix) pix = new Pix(4096, pix.flags);
		return off;
	}

	/**
	 * Draws a vertical line at specified x-coordinate.
	 * @param x is the x-coordinate to draw the vertical line.
	 * @return 1 if successful
	 */
	public int drawVertical(double x) {
		int ix = (int)(x*mxx+mxb);
		// Strict bounds keep the line off the plot border. 0 is returned when x is outside the
		// area or gc is null.
		if(ix > ix1 && ix < ix2 && gc != null) {
			gc.drawLine(ix, iy1, ix, iy2 - 2);
			return 1;
		}
		return 0;
	}

	/**
	 * Draws a horizontal line at specified y-coordinate.
	 * @param y is the y-coordinate to draw the horizontal line.
	 * @return 1 if successful
	 */
	public int drawHorizontal(double y) {
		int iy = (int)(y*myy+myb);
		if (iy > iy1 && iy < iy2 && gc != null) {
			gc.drawLine(ix1, iy, ix2 - 2, iy);
			return 1;
		}
		return 0;
	}

	/**
	 * Draws an ellipse from specified parameters. The parameters can be normal 
	 * ECR coordinates or lon,lat,alt coordinates.
	 * @param lon is the longitude or ecr X-coordinate of the ellipsoid center
	 * @param lat is the latitude or ecr Y-coordinate of the ellipsoid center
	 * @param alt is the altitude or ecr Z-coordinate of the ellipsoid center
	 * @param semiMajor is the semi-major axis
	 * @param semiMinor is the semi-minor axis
	 * @param tilt is the ellipsoid tilt in degrees clockwise from North
	 * @param div is the resolution (more is better, < 0 for auto resolution)
	 * @param line defines the line attributes to use
	 * @return 0 for failure otherwise number of segments
	 */
	public int drawEllipse(double lon, double lat, double alt, double semiMajor, double semiMinor, double tilt, int div, Line line) {
		return drawEllipse(lon, lat, alt, semiMajor, semiMinor, tilt, div, line, gc, false);
	}

	int drawEllipse(double lon, double lat, double alt, double semiMajor, double semiMinor, double tilt, int div, Line line, boolean highZoomFix) {
		return drawEllipse(lon, lat, alt, semiMajor, semiMinor, tilt, div, line, gc, highZoomFix);
	}

	/**
	 * Draws an ellipse from specified parameters. The parameters can be normal 
	 * ECR coordinates or lon,lat,alt coordinates.
	 * @param lon is the longitude or ecr X-coordinate of the ellipsoid center
	 * @param lat is the latitude or ecr Y-coordinate of the ellipsoid center
	 * @param alt is the altitude or ecr Z-coordinate of the ellipsoid center
	 * @param semiMajor is the semi-major axis
	 * @param semiMinor is the semi-minor axis
	 * @param tilt is the ellipsoid tilt in degrees clockwise from North
	 * @param div is the resolution (more is better, < 0 for auto resolution)
	 * @param line defines the line attributes to use
	 * @param gc specifies the Graphics context to use for plotting
	 * @return 0 for failure otherwise number of segments
	 */
	public int drawEllipse(double lon, double lat, double alt, double semiMajor, double semiMinor, double tilt, int div, Line line, Graphics gc) {
		return drawEllipse(lon, lat, alt, semiMajor, semiMinor, tilt, div, line, gc, false);
	}

	int drawEllipse(double lon, double lat, double alt, double semiMajor, double semiMinor, double tilt, int div, Line line, Graphics gc, boolean highZoomFix) {
		double maxdiv = ediv;
		// et is created once, then repositioned at each ellipse's center and tilt.
		if(et == null) et = new Transform();
		et.setTOP(alt, lat, lon, tilt, 0, 0);

		// Compute the 1/a^2 and 1/b^2 multipliers
		double a2i = 1/(semiMajor * semiMajor);
		double b2i = 1/(semiMinor * semiMinor);

		if(div == -1) {
			// Auto resolution: estimate the on-screen size of the ellipse from
			// the distance between its center and the end of its semi-major axis.

			DPix centerD = new DPix(1, 0);
			DPix pointD = new DPix(1, 0);
			// This is the end of the semi-major axis in the local frame, used to measure the
			// ellipse's size on screen.
			double [] location = {Math.sqrt(1./a2i), 0, 0};

			Transform.top2ecr(location, 1, 1, et);
			Transform.car2geo(location, 1, 1);
			getPoint(lon, lat, alt, centerD);
			getPoint(location[2], location[1], location[0], pointD);

			double delta = Math.max(Math.abs(centerD.x[0] - pointD.x[0]), Math.abs(centerD.y[0] - pointD.y[0]));
			// The segment count grows with on-screen size. delta=10 pixels gives 2.5*8=20
			// segments, while delta=100 gives 200, which the cap below cuts to ediv (60).
			maxdiv = Math.max(delta/4., 1) * 8;

			// An ellipse under 2 pixels across is drawn as one pixel at its center instead of a
			// curve.
			if(delta < 2) {
				setColor(line.getColor());
				if(gc == null) return 0;
				if(view == 13) {
					centerD.flags = 1;
					getPoint(lon, lat, alt, centerD);
				}
				gc.drawLine((int)centerD.x[0], (int)centerD.y[0], (int)centerD.x[0], (int)centerD.y[0]);
				return 1;
			}
		}

		// A negative div other than -1 skips the estimate, and maxdiv is still ediv, so 60
		// segments are used.
		if(div < 0) div = (int)Math.min(maxdiv, ediv);
		int elen = (div + 1) * 3;
		// edata is reused across calls and only grows. elen holds div points plus one closing
		// point, three values each.
		if(edata == null || edata.length < elen)
			edata = new double[elen];

		double ctheta, stheta, theta;
		double r, dtheta = (2.0 * Math.PI) / div;
		int i, j = 0;

		for(i=0; i<div; i++) {
			theta = i * dtheta;
			ctheta = Math.cos(theta);
			stheta = Math.sin(theta);
			// This is the polar form of an ellipse about its center, r = 1/sqrt(cos²θ/a² +
			// sin²θ/b²). θ=0 gives semiMajor and θ=π/2 gives semiMinor.
			r = Math.sqrt(1.0 / (a2i * ctheta * ctheta + b2i * stheta * stheta));
			edata[j++] = r * ctheta;
			edata[j++] = r * stheta;
			edata[j++] = 0.0;
		}

		Transform.top2ecr(edata, 1, div, et);
		Transform.car2geo(edata, 1, div);
		Transform.all2lla(edata, div);
		// j is div*3 here. The first converted point is copied to the end to close the outline,
		// after the transforms, which convert only div points.
		for(i=0; i<3; i++) 
			edata[j++] = edata[i];
		drawLine(edata, 0, 3, div+1, line, 18, gc, highZoomFix);
		return div;
	}

	/** Identifies which ellipse is discretized into small lines when drawEllipsoidSliceXYZ is called.
	 * An ellipsoid is made up from three ellipses : one in the XY plane, another in the YZ plane and one in the XZ plane.
	 * Each of these can be drawn using drawEllipsoidSliceXYZ()
	 */
		public enum ellipseAxis {
			/** Identifies the ellipse that bounds the ellipsoid in the YZ plane. */
			X, 
			/** Identifies the ellipse that bounds the ellipsoid in the XZ plane. */
			Y, 
			/** Identifies the ellipse that bounds the ellipsoid in the XY plane. */
			Z;
		}



	/** Routine used to draw one axis of the ellipsoid (X, Y or Z)
	 * User can transform the ellipsoid using yprTMatrix
	 * @param pos Position of center of ellipsoid (from Geodetic perspective)
	 * @param isGeodeticData True if the the ellipsoid is to be projected against the Geodetic surface. False if the ellipsoid is above the Earth.
	 * @param semis [semi-major X, semi-major Y, semi-major Z]
	 * @param axisDiscretized Plots the ellipse paralell to this axis
	 * @param yprTMatrix The transformation matrix to rotate the ellipse currently using Yaw, Pitch, Roll convention 
	 * @param div Number of lines used to complete a circle. Set to a negative value to use the default.
	 * @param line Line used to create plot (done via MPlot.drawLine)
	 * @param gc Plot data to be written to specified Graphics instance
	 * @return number of ellipse divisions
	 */
	int drawEllipsoidSliceXYZ(Position pos, boolean isGeodeticData, double[] semis, ellipseAxis axisDiscretized, 
    		double[][] yprTMatrix, 		int div, Line line, Graphics gc, boolean highZoomFix) {

		if (div < 0) div = ediv;

		// Holds div points plus a repeated first point, 3 coordinates each. Example: div=60 gives
		// 183 doubles.
		int i, j,	elen = (div+1)*3;

		// The buffer is reused between calls and only ever grows.
		if (edata == null || edata.length < elen) edata = new double[elen];

		double theta, dtheta = (2. * Math.PI) / (double)div;
		double ctheta, stheta;
		double r, _x, _y, _z, xT, yT, zT;
		double a2i, b2i;

		if (edata == null || edata.length < elen) edata = new double[elen];

		dtheta = (2. * Math.PI) / (double)div;

		switch (axisDiscretized) {
		case Y:
			a2i = 1./(semis[0]*semis[0]);
			b2i = 1./(semis[2]*semis[2]);
			break;
		case Z:
			a2i = 1./(semis[0]*semis[0]);
			b2i = 1./(semis[1]*semis[1]);
			break;
		default:
			a2i = 1./(semis[1]*semis[1]);
			b2i = 1./(semis[2]*semis[2]);
			break;
		}

		for (i=j=0; i<div; i++) {
			theta = (double)i * dtheta;
			ctheta = Math.cos (theta);
			stheta = Math.sin (theta);

			// Polar radius of an ellipse with semi-axes a and b. Example: a=2, b=1 gives r=2 at
			// theta=0 and r=1 at theta=π/2.
			r = Math.sqrt (1. / (a2i*ctheta*ctheta + b2i*stheta*stheta));

			switch (axisDiscretized) {
			case Y:
				_x = r*ctheta;
				_y = semis[1];
				_z = r*stheta;
				break;
			case Z:
				_x = r*ctheta;
				_y = r*stheta;
				_z = semis[2];
				break;
			default:
				_x = semis[0];
				_y = r*ctheta;
				_z = r*stheta;
				break;
			}

			// Rotation is applied to the offset before pos is added. The product is row by column.
			xT = _x * yprTMatrix[0][0] + _y * yprTMatrix[0][1] + _z * yprTMatrix[0][2];
			yT = _x * yprTMatrix[1][0] + _y * yprTMatrix[1][1] + _z * yprTMatrix[1][2];
			zT = _x * yprTMatrix[2][0] + _y * yprTMatrix[2][1] + _z * yprTMatrix[2][2];

			// Geodetic slices stay relative to pos, because the TOP transform below is centered on
			// pos.
			edata[j++] = (isGeodeticData) ? xT : pos.x + xT;
			edata[j++] = (isGeodeticData) ? yT : pos.y + yT;
			edata[j++] = (isGeodeticData) ? zT : pos.z + zT;
		}

		if (isGeodeticData) {

			et = new Transform();

			et.setTOP(pos.alt, pos.lat, pos.lon, 0.0, 0.0, 0.0);

			// Transform from TOP -> ECR
			Transform.top2ecr(edata, 1, div, et);
			// Only the div ring points are converted. The closing copy below is taken afterwards,
			// so it ends up in the same units.
			Transform.car2geo(edata, 1, div);
			Transform.all2lla(edata, div);
		}

		// close the ellipse by repeating the first point
		for (i=0; i<3; i++) edata[j++] = edata[i];

		// Plot connected line 
		drawLine (edata, 0, 3, div+1, line, 18, gc, highZoomFix); 

		// Returns the division count actually used, which is ediv when div was negative.
		return div;
	}



	/** Draw or undraw an ellipse on an angled plane 
	 * @param lon of ellipse center
	 * @param lat of ellipse center
	 * @param alt 
	 * @param semiMajor axis length
	 * @param semiMinor axis length
	 * @param tilt (plane) above horizontal plane? (input angle is measured from nadir to normal))  
	 * @param div 
	 * @param line Line used to create plot (done via MPlot.drawLine)
	 * @param gc Plot data to be written to specified Graphics instance
	 * @return number or ellipse divisions
	 */
	public int drawEllipseOnMap(double lon, double lat, double alt, double semiMajor, double semiMinor, double tilt, int div, Line line, Graphics gc) {
		// Tilt is measured from nadir, so drawEllipse receives its complement. Example: tilt=0
		// becomes 90.
		return drawEllipse (lon, lat, alt, semiMajor, semiMinor, 90 - tilt, div, line, gc);
	} 

	/** Draw a cone between two points (with ctp = cone point 1 and ctq = cone point2)
		@param p cone point 1
		@param q cone point 2
		@param cut number of partial cones drawn
		@param div 
		@param angle in degrees
		@param range (max) from P0
		@param line  Line used to create plot (done via MPlot.drawLine)
		@return number of cuts in cone
	 */
	public int drawCone(Position p, Position q, int cut, int div, double angle, double range, Line line) {
		return drawCone (p, q, cut, div, angle, range, line, 1);
	}
	
	/** Draw or undraw a cone bewteen two points (with ctp = cone point 1 and ctq = cone point2)
		@param p cone point 1
		@param q cone point 2
		@param cut number of partial cones drawn
		@param div 
		@param angle in degrees
		@param range (max) from P0
		@param line  Line used to create plot (done via MPlot.drawLine)
		@return number of cuts in cone <br>
	*/
	int drawCone(Position p, Position q, int cut, int div, double angle, double range, Line line, boolean highZoomFix) {
		return drawCone (p, q, cut, div, angle, range, line, 1, highZoomFix);
	}
	
	/** Draw or undraw a cone bewteen two points (with ctp = cone point 1 and ctq = cone point2)
		@param p cone point 1
		@param q cone point 2
		@param cut number of partial cones drawn
		@param div 
		@param angle in degrees
		@param range (max) from P0
		@param line  Line used to create plot (done via MPlot.drawLine)
		@param mode cone drawing mode
		@return number of cuts in cone <br>
	*/
	public int drawCone(Position p, Position q, int cut, int div, double angle, double range, Line line, int mode) {
		return drawCone(p, q, cut, div, angle, range, line, mode, false);
	}
	
	int drawCone(Position p, Position q, int cut, int div, double angle, double range, Line line, int mode, boolean highZoomFix) {

		if (line == null) return cut;
		// Mode -1 draws the cone twice. The first pass uses mode 1 on the caller's line; the
		// second uses mode 0 on a copy set to type 2, so the caller's Line is left unchanged.
		if (mode == -1) {
			drawCone(p, q, cut, div, angle, range, line, 1, highZoomFix);
			mode = 0;
			line = line.copy();
			line.setType(2);
		}

		// Each cut holds a center point plus div+1 ring points, with the ring closed by theta=2π.
		// One more point closes the whole array. Example: div=60, cut=3 gives npts=62, nrec=187,
		// elen=561.
		int i, j, ii=0, jj, npts = div + 2, nrec, elen;
		boolean trimToGeoSurface = false;
		double rclip = 6388137.000000, factor, x, y, z, r;
		double theta, cz, cr, dtheta, azim, elev, roll;
		if (cut == -1) { // cut = -1 => trim the cone to the geodetic surface
			trimToGeoSurface = true;
			cut = 1;
		}
		nrec = npts * cut + 1;
		elen = nrec * 3;
		double[] data = new double[3];
		if(ctp == null)
			ctp = new Transform();
		if(ctq == null)
			ctq = new Transform();
		
		if (cdata == null || cdata.length < elen) cdata = new double[elen];

		if (p.referenceFrame != 1) p.car2geo();
		ctp.setTOP(p.alt, p.lat, p.lon);
		if (q.referenceFrame != 1) q.car2geo();
		ctq.setTOP(q.alt, q.lat, q.lon);

		// Point (0,0,0) in q's TOP frame is q itself, so this yields q's position relative to p.
		data[2] = 0;
		data[1] = 0;
		data[0] = 0;
		// position of cone point 2 in the TOP space of cone point 1
		Transform.top2top(data, 1, 1, ctq, ctp);

		x = data[0];
		y = data[1];
		z = data[2];
		r = Math.sqrt (x * x + y * y + z * z);
		azim = elev = roll = 0.;
		// Angles are in degrees and are derived from q's direction; azim stays 0. Elevation is
		// skipped when x and z are both 0, and roll is skipped when p and q coincide. The asin
		// argument is clamped so rounding cannot produce NaN.
		if (x != 0. || z != 0.) elev = 57.29577951308232 * Math.atan2 (-x, z);
		if (r != 0.) roll = 57.29577951308232 * Math.asin (Math.min (1., Math.max (-1., -y / r)));

		ctp.setTOP(p.alt, p.lat, p.lon, azim, elev, roll);
		
		// A positive range replaces the p-to-q distance as the cone length.
		if (range > 0.) r = range;

		dtheta = (2. * Math.PI) / (double)div;
		// Ring radius at distance r. Example: r=1000 and angle=45 give cr≈1000.
		cr = r * Math.tan (0.017453292519943295 * angle); 
		// With a negative range the ring sits at p and the closing point at distance r. Otherwise
		// the ring sits at r and the closing point at p.
		cz = (range < 0.) ? 0 : r;
		cdata[ii++] = 0.;
		cdata[ii++] = 0.;
		cdata[ii++] = cz;
		// Create the ring made up of divisions 
		for (i=0; i <= div; i++) {
			theta = (double)i * dtheta;
			cdata[ii++] = cr * Math.cos (theta);
			cdata[ii++] = cr * Math.sin (theta);
			cdata[ii++] = cz;
		}

		// Create the cone cuts...
		for (j=1; j<cut; j++) {
			factor = (double)(cut-j)/(double)cut;
			cz = (range < 0.) ? (1 - factor) * r  : r * factor;
			for (i=jj=0; i<npts; i++) {
				cdata[ii++] = cdata[jj++] * factor;
				cdata[ii++] = cdata[jj++] * factor;
				cdata[ii++] = cz;
				jj++;
			}
		}

		cz = (range < 0.) ? r  : 0;
		cdata[ii++] = 0.;  
		cdata[ii++] = 0.; 
		cdata[ii++] = cz;

		Transform.top2ecr(cdata, 1, nrec, ctp);

		// The closing point, now in ECR, is handed to clipAtEarth for every cut.
		for (i=0; i<3; i++) data[i] = cdata[elen-3+i];
		// Clip cones that reach below the earth surface
		for (j=i=0; j<cut; j++, i+=3*npts) {
			x = cdata[i+0];
			y = cdata[i+1];
			z = cdata[i+2];
			r = Math.sqrt (x*x + y*y + z*z);
			if (r < rclip) {
				Transform.clipAtEarth(cdata, i, npts, data, mode, trimToGeoSurface, p, angle);
			}
		} 

		Transform.car2geo(cdata, 1, nrec);
		Transform.all2lla(cdata, nrec);
		int i1;
		// Index 5 is the third coordinate of point 1. The loop clears that coordinate for the npts
		// points after point 0.
		if (trimToGeoSurface && Transform.getUseLegacyConeCode()) {
			// zero the last coordinate of the npts points following the first point
			for (j=0, i1=5; j<npts; j++, i1+=3) cdata[i1] = 0;
		}

		// Offset +3 skips each block's center point, so only the div+1 ring points are drawn. The
		// final closing point is never drawn.
		for (j=i1=0; j<cut; j++,  i1+=npts*3) drawLine (cdata, i1+3, 3, div+1, line, 18, highZoomFix);

		return cut;
	}


	/**	Fast point plotting routine.
	 * @param pax and pay x and y screen locations
	 * @param n  number of points
	 * @param line Line used to create plot (done via MPlot.drawLine)	
	 */
	public int drawPixels(int[] y, int[] x, int n, Line line) {
		return drawPixels(y, x, n, line, gc);
	}

	/**	Fast point plotting routine.
	@param pax and pay x and y screen locations
	@param n  number of points (negative for compressed pixels)
	@param line Line used to create plot (done via MPlot.drawLine)
	@param gc Plot data to be written to specified Graphics instance; nothing is drawn if null
	 */
	public int drawPixels (int[] pax, int[] pay, int n, Line line, Graphics gc) {

		// A null line draws nothing but still reports n points. A null gc reports 0.
		if (line == null) return n;
		if (gc == null) return 0;

		// Graphics state is reloaded only when a different Line object arrives or this one asks
		// for a refresh.
		if (line != lastLine || line.getNeedRefresh()) {
			line.updateGraphics(gc);
			line.clearNeedRefresh();
			lastLine = line;
		}

		setColor (line.getColor());

		// A negative n selects compressed drawing of |n| points.
		if (n < 0) return drawCompressedPixels(pax, pay, -n, line);

		int i, r, d, type = line.getTypeInt();

		// Type 1 alone is plain polyline output, so the remaining bit tests are skipped.
		if (type == 1) {
			gc.drawPolyline(pax, pay, n);
			return n;
		}
		else if ( (type & 8) != 0 && n > 0) {
			setColor (line.getFillColor());
			gc.fillPolygon(pax, pay, n);
			setColor (line.getColor());
		}
		if ( (type & 1) != 0) gc.drawPolyline(pax, pay, n);
		if ( (type & 2) != 0) {
			for (i=0; i<n; i++) gc.drawLine (pax[i], pay[i], pax[i], pay[i]);
		}
		if ( (type & 4) != 0) {
			r = line.getRadius();
			d = 2*r;
			for (i=0; i<n; i++) gc.drawOval (pax[i]-r, pay[i]-r, d, d);
		}
		if ( (type & 0x10) != 0) {
			// Drops a line from each point to the bottom row iy2.
			for (i=0; i<n; i++) gc.drawLine (pax[i], pay[i], pax[i], iy2);
		}
		if ( (type & 0x20) != 0) {
			Symbol sym = line.getSymbol();
			if (sym != null) for (i=0; i<n; i++) sym.draw(pax[i], pay[i], gc);
		} 

		return n;
	}

	/** Compress index into pax/y and draw.
	@param pax and pay x and y screen locations
	@param n  number of points
	@param line Line used to create plot (done via MPlot.drawLine)
	 */
	public int drawCompressedPixels(int[] pax, int[] pay, int n, Line line) {
		if (gc == null) return 0;

		int type = line.getTypeInt();
		int tmpy[];

		if ( (type & 1) != 0) {

			if (xvy) {
				tmpy = pax;
				pax = pay;
				pay = tmpy;
			}

			// draw one vertical segment spanning all y values at each x location
			int x, y, y1, y2;
			// Points are expected in runs of equal x. Each run becomes one vertical segment from
			// its minimum to its maximum y.
			for (int i=0; i<n; ) {
				x = pax[i];
				y1 = y2 = pay[i];
				for (; i<n && pax[i] == x; i++) {
					y = pay[i];
					if (y < y1) y1 = y;
					else if (y > y2) y2 = y;
				}
				if (xvy) {
					gc.drawLine (y1, x, y2, x);
				}
				else gc.drawLine (x, y1, x, y2);
			}

			// The swap is undone so the point pass below reads x from pax again.
			if (xvy) {
				tmpy = pax;
				pax = pay;
				pay = tmpy;
			}
		}

		boolean pnt = (type & 2) != 0;
		boolean dot = (type & 4) != 0;
		boolean sym = (type & 0x20) != 0;
		if (pnt || dot || sym) {

			// one pixel point and symbol output
			int x, y;
			int r = line.getRadius();
			int d = 2*r; 
			boolean[] yb = null;
			int _iy2 = iy2;
			// yb flags each y used in the current x run, so a repeated y is drawn only once. Flags
			// are cleared as they are drawn, and y values outside (0, iy2) are ignored.
			if (_iy2 < 0) return 0;
			yb = new boolean[_iy2];

			for (int i=0; i<n; ) {
				x = pax[i];
				// mark every y used at this x location
				for (; i<n && pax[i] == x; i++) {
					y = pay[i];
					if (y > 0 && y < _iy2) yb[y] = true;
				}
				for (y=iy1; y < _iy2; y++) {
					if (yb[y]) {
						if (pnt) gc.drawLine (x, y, x, y); 
						if (dot) gc.drawOval (x-r, y-r, d, d);
						if (sym) line.getSymbol().draw(x, y, gc);
						yb[y] = false; // reset buffer		
					}
				}
			}
		}

		return n;
	}

    /* Draws a given image onto the view.  Handles drawing of images that span the antimeridian.
     */
    public void drawImage(BufferedImage img, double north, double south, double east, double west) {

        boolean debug = false;

        MPoint nwpx = new MPoint();
        MPoint sepx = new MPoint();

        double[] northWest = { west, north, 0 };
        double[] southEast = { east, south, 0 };

        int h = img.getHeight();
        int w = img.getWidth();

        double p = 0.00001;

        double leftBounds = viewer.MP.view == 14 ? viewer.MP.orx1 : LONGITUDE_DEFAULT_MIN;
        double rightBounds = leftBounds + LONGITUDE_RANGE;

        // A longitude span over 180 degrees is taken to cross the antimeridian. Example: west=170,
        // east=-170 gives a difference of 340, so unwrappedEast becomes 190.
        boolean imageCrossBounds = Math.abs(west - east) > (LONGITUDE_RANGE / 2);
        boolean crossOrigBounds = imageCrossBounds;
        double unwrappedEast = imageCrossBounds ? east + LONGITUDE_RANGE : east;

        if (debug) {
            System.out.println("crossDateLine =" + imageCrossBounds);
            System.out.println("east=" + east);
            System.out.println("west=" + west);
            System.out.println("viewer.mp.rx1=" + viewer.MP.rx1);
            System.out.println("viewer.mp.rx2=" + viewer.MP.rx2);
            System.out.println("viewer.mp.orx1=" + viewer.MP.orx1);
            System.out.println("viewer.mp.orx2=" + viewer.MP.orx2);
        }

        boolean reversed = false;
        double reversedWidth = 0;
        double smallest = west;
        double largest = unwrappedEast;

        // if the image is reversed (its east side is directly to the left of its west side)
        if (west > unwrappedEast) {
            smallest = unwrappedEast;
            largest = west;
            reversedWidth = Math.max(east, west) - Math.min(east, west);
            reversed = true;
        }

        if (viewer.MP.view == 14 && viewer.MP.hasExtendedRange()) {

            boolean crossesRightBounds = (smallest < rightBounds && largest > rightBounds);

            boolean crossesLeftBounds = (smallest < leftBounds && largest > leftBounds);

            // The extended range covers the antimeridian here, so the image is drawn as one piece
            // by moving its east edge up by 360.
            if (imageCrossBounds && (!crossesRightBounds && !crossesLeftBounds)) {
                east += LONGITUDE_RANGE;
                southEast[0] = east;
                imageCrossBounds = false;
            }

            // An image that lies within ±180 can still run over the view's shifted bounds, and
            // then it must be split.
            if (!imageCrossBounds && (crossesRightBounds || crossesLeftBounds)) {
                imageCrossBounds = true;
                if (reversed) {
                    northWest[0] = east;
                    southEast[0] = west;
                }
            }

        } else {
            if (imageCrossBounds && reversed) {
                northWest[0] = east;
                southEast[0] = west;
            }
        }

        if (debug) {
            System.out.println("imageCrossBounds = " + imageCrossBounds);
            System.out.println("east after latloncheck=" + east);
        }

        boolean isViewGeo = viewer instanceof ViewGeo;
        // A ViewGeo image is always drawn as one piece, whatever the bounds.
        if (isViewGeo || !imageCrossBounds) {
            // normal case, when image does not cross longitude bounds
            this.viewer.rwc2pix(northWest, nwpx);
            this.viewer.rwc2pix(southEast, sepx);

            // keeps image visible when either side is visible
            if (isViewGeo) {
                forceKeepWhenOneSideVisible(nwpx, sepx, northWest, southEast);
            }

            if (debug)
                System.out.println("nwpx.x=" + nwpx.x + ", nwpx.y=" + nwpx.y + ", sepx.x=" + sepx.x + ", sepx.y="
                                + sepx.y + "h=" + h + "w=" + w);

            this.gc.drawImage(img, nwpx.x, nwpx.y, sepx.x, sepx.y, 0, 0, w, h, this);
        } else {

            double max = rightBounds;
            double min = leftBounds;

            // Cannot draw an image directly from [min, max] since we would get wrapping if the image would be panned beyond min or max.
            // Need to draw this image in two separate pieces to achieve the effect that it doesn't wrap.

            double[] newSouthEast = { max - p, south, 0 };
            double[] newNorthWest = { min + p, north, 0 };

            // when crossing the original longitude bounds, the total width is not just (east - west) but (currentEast - currentWest + range)
            double supplementalRange = crossOrigBounds ? LONGITUDE_RANGE : 0.0;

            // Example: west=170, east=-170, crossing the original bounds: totalWidth = -170 + 360
            // - 170 = 20. With max=180, partialWidth is about 10, ratio 0.5, and the split falls
            // at w/2.
            double totalWidth = reversed ? reversedWidth : (east + supplementalRange - west);

            // With a right bound past 180, the start edge is shifted down by 360 unless it already
            // lies within totalWidth of that bound; this keeps partialWidth measured against the
            // same longitude wrap as the image.
            double continuousAdjust = (max > LONGITUDE_DEFAULT_MAX + p) ? (max - (reversed ? east : west) <= totalWidth ? 0 : LONGITUDE_RANGE) : 0;

            if (debug) {
                System.out.println("TotalWidth = " + totalWidth + " max:" + max + " continuousAdjust:" + continuousAdjust);
            }

            double partialWidth = newSouthEast[0] - continuousAdjust - (reversed ? east : west);

            // if we have wrapped into the deep east but the continuous adjust would put us into the negative west
            if (partialWidth > totalWidth || partialWidth < 0) {
                partialWidth = totalWidth - (newSouthEast[0] - (reversed ? east : west));
            }

            double ratio = partialWidth / totalWidth;
            int newWidth = (int)(w * ratio);

            if (debug) {
                System.out.println("newSouthEast[0]=" + newSouthEast[0]);
                System.out.println("west = " + west);
                System.out.println("ratio1 = " + ratio);
                System.out.println("newWidth = " + newWidth);
            }

            this.viewer.rwc2pix(reversed ? newNorthWest : northWest, nwpx);
            this.viewer.rwc2pix(reversed ? southEast : newSouthEast, sepx);

            // Source column where the image is split. For reversed images it is counted from the
            // right edge, because the piece left of the bound comes from the image's east end.
            int splitLocationOfImage = reversed ? w - newWidth : newWidth;

            // draws the portion of the image up to the longitude bound
            this.gc.drawImage(img, reversed ? sepx.x : nwpx.x, nwpx.y, (reversed ? nwpx.x : sepx.x), sepx.y, 0, 0, splitLocationOfImage, h, this);

            if (debug) {
                System.out.println("ratio2 = " + ratio);
            }

            if (debug) {
                System.out.println("newWidth = " + newWidth); 
            }


            this.viewer.rwc2pix(reversed ? northWest: newNorthWest, nwpx);
            this.viewer.rwc2pix(reversed ? newSouthEast: southEast, sepx);

            // draws the portion of the image passed the original bound
            this.gc.drawImage(img, reversed ? sepx.x : nwpx.x, nwpx.y, (reversed ? nwpx.x : sepx.x), sepx.y, splitLocationOfImage, 0 , w, h, this);
        }

        if (debug) {
            System.out.println("\n\n");
        }

    }

    private void forceKeepWhenOneSideVisible(MPoint nwpx, MPoint sepx, double[] northWest, double[] southEast) {
        // A corner converted to pixel (0,0) counts as not visible. That corner is converted again
        // while tpix.flags is 64, and flags is then reset to 1.
        boolean visNW = nwpx.x != 0 || nwpx.y != 0;
        boolean visSE = sepx.x != 0 || sepx.y != 0;

        if (visNW && !visSE) {
            tpix.flags = 64;
            viewer.rwc2pix(southEast, sepx);
            tpix.flags = 1;
        }
        else if (visSE && !visNW) {
            tpix.flags = 64;
            viewer.rwc2pix(northWest, nwpx);
            tpix.flags = 1;
        }
    }

/** BufferedImage drawImage - draw image on graphics buffer */
public void drawImage(Image im, int pixels[], boolean mercator, double xstart,
	double xdelta, int nx, double ystart, double ydelta, int ny)
{
	int jx1, jx2, jy1, jy2;
	double gx1, gx2, gy1, gy2;
	double gridBox[];

	// Nothing is drawn until a graphics context is set.
	if (gc==null) return;

	gx1=xstart;
	gx2=xstart+(nx-1)*xdelta;
	gy1=ystart;
	gy2=ystart+(ny-1)*ydelta;
	
	// The BufferedImage overload does all the work for view 14, so no clipping or mercator
	// handling here applies.
	if (view==14) {
		drawImage(GraphicsUtil.toBufferedImage(im), gy1, gy2, gx2, gx1);
		return;	//all remaining implementation in bufImg version
	}
	
	// For mercator, grid bounds are taken in latitude, then converted back to the mercator y of
	// the samples.
	if (mercator) gy1=ViewMercader.mer2lat(gy1);
	if (mercator) gy2=ViewMercader.mer2lat(gy2);
	// Bounds go in ascending order whatever the sign of each delta.
	gridBox=getXYGrid(xdelta>0 ? gx1:gx2, xdelta>0 ? gx2:gx1,
			ydelta>0 ? gy1:gy2, ydelta>0 ? gy2:gy1);
	//NB - nx and ny indices do not include endpoint
	gx1=gridBox[0];
	gx2=gridBox[1];
	gy1=gridBox[2];
	gy2=gridBox[3];
	if (mercator) gy1=ViewMercader.lat2mer(gy1);
	if (mercator) gy2=ViewMercader.lat2mer(gy2);
	
	jx1=0;
	jx2=nx;
	jy1=0;
	jy2=ny;
	boolean outofrange;
	if (xdelta>0) {
		// The sample span runs to xstart+nx*xdelta, one step past the last sample.
		outofrange=xstart>gx2 || xstart+nx*xdelta<gx1;
		// Convert the clip range to sample indices, clamped to [0,nx]; jx2 is exclusive. E.g.
		// xstart=0, xdelta=1, gx1=2.6, gx2=7.2 gives jx1=(int)3.09=3 and jx2=(int)8.71=8.
		jx1=Math.max(jx1,   (int) ((gx1-xstart)/xdelta+.49));
		jx2=Math.min(jx2,(int) ((gx2-xstart)/xdelta+1.51));
	}
	else {
		outofrange=xstart<gx1 || xstart+nx*xdelta>gx2;
		// With a negative step the index bounds come from the opposite grid edges.
		jx1=Math.max(jx1,(int) ((gx2-xstart)/xdelta+.49));
		jx2=Math.min(jx2,   (int) ((gx1-xstart)/xdelta+1.51));
	}
	if (outofrange || cancel) return;
	if (ydelta>0) {
		outofrange=ystart>gy2 || ystart+ny*ydelta<gy1;
		jy1=Math.max(jy1,   (int) ((gy1-ystart)/ydelta+.49));
		jy2=Math.min(jy2,(int) ((gy2-ystart)/ydelta+1.51));
	}
	else {
		outofrange=ystart<gy1 || ystart+ny*ydelta>gy2;
		jy1=Math.max(jy1,(int) ((gy2-ystart)/ydelta+.49));
		jy2=Math.min(jy2,   (int) ((gy1-ystart)/ydelta+1.51));
	}
	if (outofrange || cancel) return;

	if (xvy) {		//flip axes
		// Axes are swapped: x samples set vertical pixels through mxx/mxb. The -0.5 puts each edge
		// on a cell boundary, so sample j covers [j-0.5, j+0.5] steps.
		int _iy1 = (int) (mxx * (xstart+(jx1 - 0.5) * xdelta)+ mxb);
		int _iy2 = (int) (mxx * (xstart+(jx2 - 0.5) * xdelta)+ mxb);
		int _ix1 = (int) (myy * (ystart+(jy1 - 0.5) * ydelta)+ myb);
		int _ix2 = (int) (myy * (ystart+(jy2 - 0.5) * ydelta)+ myb);
		gc.drawImage(im, _ix1, _iy1, _ix2, _iy2, jx1, jy1, jx2, jy2, this);
		return;
	}
	if (is2D && view!=12 && !mercator) {	//scaled copy of the visible image region
		// Only a plain scaled copy is needed here; every other case falls through to drawing
		// per-sample quads.
		int _ix1 = (int) (mxx * (xstart+(jx1 - 0.5) * xdelta)+ mxb);
		int _ix2 = (int) (mxx * (xstart+(jx2 - 0.5) * xdelta)+ mxb);
		int _iy1 = (int) (myy * (ystart+(jy1 - 0.5) * ydelta)+ myb);
		int _iy2 = (int) (myy * (ystart+(jy2 - 0.5) * ydelta)+ myb);
		gc.drawImage(im, _ix1, _iy1, _ix2, _iy2, jx1, jy1, jx2, jy2, this);
		return;
	}
	
	BufferedImage bi=null;
	boolean usePixels=pixels!=null;
	boolean hasAlpha=!usePixels;
	// With no pixels array, im must be a BufferedImage or this cast throws.
	if (!usePixels) bi=(BufferedImage) im;
	
	int i, k;
	int jx21=jx2-jx1;
	// d1 is world units per screen pixel, adjusted for the 3D scale when one applies.
	double d1=1/mxx;
	if (view==13) d1/=0.008726646259971648;
	if (is3DView()) d1/=view3D.getScale();
	// Step through samples so each drawn quad spans about one screen pixel, never less than one
	// sample. E.g. mxx=0.5 gives d1=2 world units per pixel; with xdelta=0.5, jd=(int)(4+.3)=4.
	int jd=(int)(d1/xdelta + .3);
	if (jd<1) jd=1;
	// nx0 quads per row need nx1=nx0+1 corner points.
	int nx0=(jx2-jx1)/jd;
	int nx1=nx0+1;
	int nx3=nx1*3;
	int tx[]=new int[4];
	int ty[]=new int[4];
	//pixel rows alternate between previous and current
	Pix pix[]=new Pix[2];
	pix[0]=new Pix(nx1,1);
	pix[1]=new Pix(nx1,1);
	double dbuf[]=new double[nx3];
	int jx,jy,jy0,p0,p1,color;
	double x,y;
	jy0=jy1-1;
	// Row jy1-1 runs once only to fill the row before the first drawn row; k flips each pass, so
	// pix[p0] holds the previous row's corners and pix[p1] the current one's.
	for (jy=jy0, k=0; jy<jy2 && !cancel; jy+=jd, k=1-k) {
		y=ystart+(jy+1)*ydelta;
		if (mercator) y=ViewMercader.mer2lat(y);
		// The first pass fills x and z for all nx1 points; later rows differ only in y, so those
		// passes rewrite just the y slots.
		if (jy<jy1) {
			x=0;
			// dbuf holds nx1 points of 3 doubles (x,y,z); i steps 3 per point and z is always 0.
			for (i=0, jx=jx1; i<nx3; i++, jx+=jd) {
				dbuf[i]=xstart+jx*xdelta;
				dbuf[++i]=y;
				dbuf[++i]=x;
			}
		}
		else {
			i=1;	//update only the Y value of each point
			while (i<nx3) {
				dbuf[i]=y;
				i+=3;
			}
		}
		if (k==0) {
			p0 = 0;
			p1 = 1;
		}
		else {
			p0 = 1;
			p1 = 0;
		}
		viewer.rwc2pix(dbuf,0,3,nx1, pix[p1]);
		if (jy<jy1) continue;
		for (i=0, jx=jx1; i<nx0; i++, jx+=jd) {
			tx[0] = pix[p0].x[i]; tx[1] = pix[p0].x[i + 1];
			tx[2] = pix[p1].x[i + 1]; tx[3] = pix[p1].x[i];
			ty[0] = pix[p0].y[i]; ty[1] = pix[p0].y[i + 1];
			ty[2] = pix[p1].y[i + 1]; ty[3] = pix[p1].y[i];
			if (view==13 && (tx[0]==0 || tx[1]==0 || tx[2]==0 || tx[3]==0)) continue;
		// The pixels array is row-major with nx entries per row.
		color = usePixels ? pixels[jx + jy * nx] : bi.getRGB(jx, jy);
			// Alpha is kept only when colors come from the BufferedImage; values from pixels are
			// drawn opaque.
			gc.setColor(new Color(color,hasAlpha));
			gc.fillPolygon(tx,ty,4);
		}
	}
	return;
}
	
@Override
public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
	return true;
}

/** MPlot dataMode - retrieve data mode (live=1, none=0 or playback=-1) */
public int dataMode() {
	// Level 0 is always live whatever the options bits; bit 0x200 wins over 0x100.
	if (level==0)
		return 1;
	if ((options & 0x200) != 0)
		return 0;
	if ((options & 0x100) != 0)
		return -1;
	return 1;
}

/** MPlot getPosition - get position at specified pixel point */
public Position getPosition() {
	// Returns the shared mp, so each call overwrites the object a previous caller got.
	getPosition(px, py, mp);
	return mp;
}

/** MPlot getPosition - get position at specified pixel point */
public Position getPosition(int px, int py) {
	Position p = new Position();
	getPosition(px, py, p);
	return p;
}

/** MPlot getPosition - get position at specified pixel point */
public void getPosition(int px, int py, Position p) {
	double rwc[] = new double[3];
	MPoint _pix = new MPoint(px,py);
	// View 12 maps through viewer; every other view uses view2D.
	if (view==12)
		viewer.pix2rwc(_pix, rwc);
	else
		view2D.pix2rwc(_pix, rwc);
	
	p.x = rwc[0];
	p.y = rwc[1];
	p.z = 0;
	p.t = -1;
	Layer lay = getBaseLayer();
	// The base layer may refine the position and return the object that is used from here on.
	if(lay!=null) p = lay.getPositionMPlot(px,py,p);
	// A time of -1 means the layer set none; then the plot time is used if positive, else x.
	if (p.t == -1)
		p.t = time>0 ? time : p.x;
	if (view == 13) {
		viewGeo.pix2rwc(_pix, rwc);
		p.lon = rwc[0];
		p.lat = rwc[1];
		p.alt = rwc[2];
	}
	else {
		p.lon = p.x;
		p.lat = p.y;
		p.alt= 0;
	}
	
	// Frame 1 is map views, 2 is view 15, 0 all others.
	if(isMapView()) p.referenceFrame=1;
	else if (view==15) p.referenceFrame=2;
	else p.referenceFrame=0;	//default

}

/** MPlot getPoint - get the current pixel of a sky posn */
public MPoint getPoint(Position p) {
	MPoint _pix = new MPoint();
	getPoint(p, _pix);
	return _pix;
}

/** MPlot getPoint - get the current pixel of a sky posn */
public int getPoint(Position p, MPoint pix) {
	// Frame 1 positions are already geographic; in a map view other positions are converted in
	// place with car2geo, which changes the caller's Position.
	if (p.referenceFrame==1)
		return getPoint(p.getLon(), p.getLat(), p.getAlt(), pix);
	else if (isMapView()) {
		p.car2geo();
		return getPoint(p.getLon(), p.getLat(), p.getAlt(), pix);
	}
	else
		return getPoint(p.getX(), p.getY(), p.getZ(), pix);
}

/** MPlot getPoint - high precision version */
int getPoint(Position p, DPix pix) {
	// Unlike the MPoint version, frame 2 also goes through lon/lat here.
	if (p.referenceFrame==1 || 
			p.referenceFrame==2)
		return getPoint(p.getLon(), p.getLat(), p.getAlt(), pix);
	else if (isMapView()) {
		p.car2geo();
		return getPoint(p.getLon(), p.getLat(), p.getAlt(), pix);
	}
	else
		return getPoint(p.getX(), p.getY(), p.getZ(), pix);
}

/** MPlot getPoint - get current pixel from given x,y,z */
public int getPoint(double x, double y, double z, MPoint pix) {
	double rwc[]={x,y,z};
	return viewer.rwc2pix(rwc, pix);
}

/** MPlot getPoint - high precision version */
int getPoint(double x, double y, double z, DPix pix) {
	double rwc[]={x,y,z};
	return viewer.rwc2dpix(rwc, pix);
}

/** MPlot getPoint - get current pixel from given x,y,z */
int getPoint(double x, double y, double z, MPoint pix, boolean rangeAdjust) {
	double rwc[]={x,y,z};
	// Only view 14 applies rangeAdjust.
	if (view==14) return viewer.rwc2pix(rwc, pix, rangeAdjust);
	return viewer.rwc2pix(rwc, pix);
}

/** MPlot getPoint - high precision version */
int getPoint(double x, double y, double z, DPix pix, boolean rangeAdjust) {
	double rwc[]={x,y,z};
	return viewer.rwc2dpix(rwc, pix);
}

/** MPlot setEllipseDiv - set number of divisions for error ellipse */
public void setEllipseDiv(int nn) {
	ediv=nn;
	refresh();
}

/** MPlot getView - return current view */
public String getView() {
	return Parser.get("YX,iYX,YiX,iYiX,XY,iXY,XiY,iXiY,XYZ,Polar,LatLon,Mercator," +
			"Geodetic,LatLonContinuous,3DGraph",view);
}

/** MPlot getMode - return current mode */
public String getMode() {
	return Parser.get("Mag,Phase,Real,Imag,RnI,RvI,10Log,20Log,X,Y,Z",mode);
}

/** MPlot isFullMap - is the basemost layer a MapLayer in a map view */
public boolean isFullMap() {
	return baseIsMapLayer && isMapView();
}

/** MPlot isMapView - is this a view of the Earth */
public boolean isMapView() {
	return view==13 || view==12 ||
		view==11 || view==14;
}

/** MPlot isLatLonView - is this a standard Lat-Lon view */
boolean isLatLonView() {
	return view==11 || view==14;
}

/** MPlot isStandardView - does not include 3Dgraph etc */
boolean isStandardView() {
	return view==11 || view==14 || view==13 ||
		view==12 || view==15 || view==9 ||
		view==10
		|| isStandardXYView()
		;
}

/** MPlot isStandardXYView - NOT including map views */
boolean isStandardXYView() {
	return view==8 || view==4 || 
		view==6 || view==2 || view==7 || view==3
		|| view==5 || view==1
		;
}

/** getNextLink - layers->getBaseLayer */
@Override
public Object getNextLink() {return getBaseLayer();}
/** getPrevLink - MHandler */
@Override
public Object getPrevLink() {return (Object) mh;}

/** MPlot centerAndZoom - zoom given view to center ctr fraction of full range 
* and reduce range in each coordinate by factor zoom */
public void centerAndZoom(double cx, double cy, double zx, double zy){
	double x1=orx1,x2=orx2;
	double y1=ory1,y2=ory2;
	// cx and cy are fractions of the zoomed range orx/ory, with 0 meaning the low edge. E.g.
	// orx1=0, orx2=100, cx=0.5, zx=0.2 gives 40..60.
	if(cx==0) cx=x1;
	else cx=(x2-x1)*cx+x1;
	if(cy==0) cy=y1;
	else cy=(y2-y1)*cy+y1;
	// zx becomes half the new width, as a fraction of the current width.
	zx=(x2-x1)*zx/2;
	zy=(y2-y1)*zy/2;
	zoom(new double[] {cx-zx, cx+zx, cy-zy, cy+zy},0);
	hardRefresh();
}

/** getXUnitsString - return current X axis unit multiplier
 * and X axis units as a string
 * - append all this to get X axis label
 */
public String getXUnitsString() {
	return xnf.getCmult() + xnf.getUnits();
}

/** getYUnitsString - return current Y axis unit multiplier
 * and Y axis units as a string
 * - append all this to get Y axis label
 */
public String getYUnitsString() {
	return ynf.getCmult() + ynf.getUnits();
}


/** MPlot getXUnits - returns units ID for X axis display */
public int getXUnits() {
	if ((view == 11) || (view == 14) || (view == 12))
		return 61; // geographic view - fixed units
	return xUnitsID;
}

/** MPlot getYUnits - returns units ID for Y axis display */
public int getYUnits() {
	if ((view == 11) || (view == 14) || (view == 12))
		return 60; // geographic view - fixed units
	return yUnitsID;
}

/** MPlot getZUnits - returns units ID for Z axis display */
public int getZUnits() {
	return zUnitsID;
}

/** MPlot setXMult - set X axis multiplier */
public void setXMult(int n) {
	setMult(n, 'X');
}
/** MPlot setXMult - set X axis multiplier */
public void setXMult(String s) {
	setMult(s, 'X');
}
public void setMult(Object obj, char ax) {
	if (ax=='X') {
		// The format is rebuilt with the current unit name, so call this again after changing
		// units.
		xnf=new Format("###0.### ?" + DataFile.getUnitsNameShort(getXUnits()));
		xnf.setExp(obj);
		// The multiplier is read back from the format, which parsed obj.
		xMult=xnf.getExp();
	}
	else if (ax=='Y') {
		ynf=new Format("###0.### ?" + DataFile.getUnitsNameShort(getYUnits()));
		ynf.setExp(obj);
		yMult=ynf.getExp();
	}
	refresh();
}
/**setYMult*/
public void setYMult(String s) {
	setMult(s, 'Y');
}
/**setYMult*/
public void setYMult(int n) {
	setMult(n, 'Y');
}
/**setMult*/
public void setMult(int n, char ax) {
	if (ax=='X') {
		xnf=new Format("###0.### ?" + DataFile.getUnitsNameShort(getXUnits()));
		xnf.setExp(n);
		xMult=n;
	}
	else if (ax=='Y') {
		ynf=new Format("###0.### ?" + DataFile.getUnitsNameShort(getYUnits()));
		ynf.setExp(n);
		yMult=n;
	}
	refresh();
}

/** MPlot setXUnits - set the display units for the X axis */
public void setXUnits(int units){
	setXUnits(units, true);
}

/** MPlot setXUnits - set the display units for the X axis */
public void setXUnits(String units){
  // "DEFAULT" in any case maps to -1, the base-layer units.
  setXUnits(units.equalsIgnoreCase("DEFAULT") ? -1 : DataFile.getUnitsID(units), true);
}

/**
 * setXUnits - set the display units for the X axis
 * @param units
 * @param refresh
 * @return true if the units were changed
 */
private boolean setXUnits(int units, boolean refresh) {
	// A negative id selects the base layer's units when there is more than one layer, else 0. A
	// change of units does not rebuild xnf or ynf.
	if(units<0) units=layers.size()>1 ? getBaseLayer().getXUnits() : 0;
	boolean xUnitsChanged=units!=xUnitsID;
	if (xUnitsChanged) {
		xUnitsID=units;
		if(refresh) refresh();
	}
	return xUnitsChanged;
}

/** MPlot setYUnits - set the display units for the Y axis */
public void setYUnits(int units){
	setYUnits(units, true);
}

/** MPlot setYUnits - set the display units for the Y axis */
public void setYUnits(String units){
  setYUnits(units.equalsIgnoreCase("DEFAULT") ? -1 : DataFile.getUnitsID(units), true);
}

/**
 * setYUnits - set the display units for the Y axis
 * @param units
 * @param refresh
 * @return true if the units were changed
 */
private boolean setYUnits(int units, boolean refresh) {
  if(units<0) units=layers.size()>1 ? getBaseLayer().getYUnits() : 0;
  boolean yUnitsChanged=units!=yUnitsID;
  if (yUnitsChanged) {
    yUnitsID=units;
    if(refresh) refresh();
  }
  return yUnitsChanged;
}

/** MPlot setZUnits - set the display units for the Z axis */
public void setZUnits(int units){
	setZUnits(units, true);
}

/** MPlot setZUnits - set the display units for the Z axis */
public void setZUnits(String units){
  setZUnits(units.equalsIgnoreCase("DEFAULT") ? -1 : DataFile.getUnitsID(units), true);
}

/**
 * @param units
 * @param refresh
 * @return true if the units were changed.
 */
private boolean setZUnits(int units, boolean refresh) {
  if(units<0) units=layers.size()>1 ? getBaseLayer().getZUnits() : 0;
  boolean zUnitsChanged=units!=zUnitsID;
  if (zUnitsChanged) {
    zUnitsID=units;
    if(refresh) refresh();
  }
  return zUnitsChanged;
}

/**
 * @param refresh if true call {@link #refresh()} if at least one units were
 *          changed.
 * @return true if any of the units were changed.
 */
public boolean setXYZUnits(int xunits, int yunits, int zunits, boolean refresh) {
  // Each axis is set without refresh so at most one refresh follows.
  boolean xUnitsChanged=setXUnits(xunits, false);
  boolean yUnitsChanged=setYUnits(yunits, false);
  boolean zUnitsChanged=setZUnits(zunits, false);
  boolean unitsChanged=xUnitsChanged || yUnitsChanged || zUnitsChanged;
  if(refresh && unitsChanged)
    refresh();
  return unitsChanged;
}


/** setXAxisLabel
 * @param label sets a custom X axis label to replace the default one
 * supplied by the units. A null or empty string removes the label. */
public void setXAxisLabel(String label){setAxisLabels(label,customYAxisLabel);}
/**getXAxisLabel - get the custom X label if it exists, otherwise return the units label
 */
public String getXAxisLabel(){
	return customXAxisLabel!=null ? customXAxisLabel : 
		DataFile.getUnitsName(xUnitsID);
}

/** setYAxisLabel
 * @param label sets a custom Y axis label to replace the default one
 * supplied by the units. A null or empty string removes the label. */
public void setYAxisLabel(String label){setAxisLabels(customXAxisLabel,label);}
/**getYAxisLabel - get the custom y label if it exists, otherwise return the units label
 */
public String getYAxisLabel(){
	return customYAxisLabel!=null ? customYAxisLabel :
		DataFile.getUnitsName(yUnitsID);
}

/** setZAxisLabel
 * @param label sets a custom Z (vertical) axis label to replace the default one
 * supplied by the units. A null or empty string removes the label. */
public void setZAxisLabel(String label) {
  // Passes the current X and Y labels so only Z changes.
  setAxisLabels(customXAxisLabel,customYAxisLabel,label);
}
/**getZAxisLabel - get the custom vertical label if it exists, otherwise return the units label
 */
public String getZAxisLabel() {
  return customZAxisLabel!=null ? customZAxisLabel :
    DataFile.getUnitsName(zUnitsID);
}

/** setAxisLabels
 * @param xLabel sets a custom X axis label to replace the default one when supplied by the
 * units. A null or empty string removes a custom X label
 * @param yLabel sets a custom Y axis label to replace the default one when supplied by the
 * units. A null or empty string removes a custom Y label
 */
public void setAxisLabels(String xLabel,String yLabel){
	// A value equal to the current label leaves it as is; null or empty clears it. The panel
	// repaints either way.
	if(xLabel==null || !xLabel.equals(customXAxisLabel)){
		if((xLabel!=null) && !xLabel.isEmpty())
			customXAxisLabel=xLabel;
		else
			customXAxisLabel=null;
	}
	if(yLabel==null || !yLabel.equals(customYAxisLabel)){
		if((yLabel!=null) && !yLabel.isEmpty())
			customYAxisLabel=yLabel;
		else
			customYAxisLabel=null;
	}
	panel.repaint();
}

/** setAxisLabels
 * @param xLabel sets a custom X axis label to replace the default one when supplied by the
 * units. A null or empty string removes a custom X label
 * @param yLabel sets a custom Y axis label to replace the default one when supplied by the
 * units. A null or empty string removes a custom Y label
 * @param zLabel sets a custom Z axis label to replace the default one when supplied by the
 * units. A null or empty string removes a custom Z label
 */
private void setAxisLabels(String xLabel,String yLabel,String zLabel){
  if(xLabel==null || !xLabel.equals(customXAxisLabel)){
    if((xLabel!=null) && !xLabel.isEmpty())
      customXAxisLabel=xLabel;
    else
      customXAxisLabel=null;
  }
  if(yLabel==null || !yLabel.equals(customYAxisLabel)){
    if((yLabel!=null) && !yLabel.isEmpty())
      customYAxisLabel=yLabel;
    else
      customYAxisLabel=null;
  }
  
  if(zLabel==null || !zLabel.equals(customZAxisLabel)){
    if((zLabel!=null) && !zLabel.isEmpty())
      customZAxisLabel=zLabel;
    else
      customZAxisLabel=null;
  }
  panel.repaint();
}



/** MPlot getScaleAverage - return # of frames for autoscale averaging */
public int getScaleAvg() {
	return scaleAvg;
}

/** MPlot setScaleAverage - set # of frames for autoscale averaging */
public void setScaleAvg(int frames) {
	scaleAvg = frames;
	// The 256 cap and the push to layers apply only when scale bit 0x40 is set; otherwise the
	// value is stored uncapped.
	if((scale&0x40)!=0){
		if(scaleAvg>256){
			Shell.warning("MPlot.setScaleAverage: autoscale length capped to max"
					+" for NOAVERAGE:256 user specified:"+scaleAvg);
			scaleAvg=256;
		}
		// Starts at index 1, matching the size()>1 test in the unit setters.
		for(int n=1; n<layers.size(); n++){
			Layer lay=(Layer)layers.get(n);
			lay.setAutoscaleBuffersMaxActive(scaleAvg);
		}
	}
}

/**
 * Indicates that when the user uses the mouse to zoom in on a map-view by
 * dragging a box that the window should automatically maximize itself to occupy
 * the full screen to show the zoom detail.<br>
 * <br>
 * This setting is static but is globally set for all map views.<br>
 * <br>
 * 
 * @param maximizeMap
 *            if true the the {@link MPlot} window will maximize during a drag
 *            box zoom action.
 */
public static void setMaxMapOnDragBox(boolean maximizeMap) {
  // Static, so this one flag covers every MPlot.
  MPlot.maxMapOnDragBox=maximizeMap;
}
 
/**
   * Sets up the scaling and the graphics object so that this MPlot draws on the given image.
   * @param img the BufferedImage you are drawing on.
   */
  public void setDrawingSurface(BufferedImage img) {
    // Scale so that a data value x maps to the pixel mxx*x + mxb, putting rx1 at 0 and rx2 at the
    // image width. With a width of 400 and rx1=-5, rx2=5, mxx is 40 and mxb is 200. rx2 must
    // differ from rx1, and ry2 from ry1.
    mxx = img.getWidth() / (rx2 - rx1);
    myy = img.getHeight() / (ry2 - ry1);
    mxb = -(rx1 * mxx);
    myb = -(ry1 * myy);

    // The tolerance keeps a right edge that only rounds past the default longitude maximum from
    // turning on the extended range. Only map view 14 can set it.
    double p = 0.00001;
    if (rx2 > LONGITUDE_DEFAULT_MAX + p  && view == 14) { // map view
      extendedRange = true;
    }

    gc = img.createGraphics();
  }
  
  /**
   * Accessor for setting useDBImageBackup flag
   * @param useBackupIfNull
   */
  public void setUseDBImageBackup(boolean useBackupIfNull) {
    useDBImageBackup = useBackupIfNull;
  }
  
  /**
   * Accessor for setting neverUseDBImageBackup flag for all MPlot instances 
   * of class nxm.sys.libg.MPlot See also 
   * <code>setUseDBImageBackup(boolean)</code>
   * @param neverUseBackupIfNull
   */
  public static void setNeverUseDBImageBackup(boolean neverUseBackupIfNull) {
    neverUseDBImageBackup = neverUseBackupIfNull;
  }
  
  private boolean useDateString(int units, double t)
  {
     // Date strings need readout bit 0x4000000, a view that is not map, 3D or 10, units 1 or 4,
     // and a magnitude above 100.
     boolean uds = (
        (readout & 0x4000000) > 0 &&
        ! ( isMapView() )           &&
        view != 10                  &&
        ! ( is3DView() )            &&
        ( units == 1 || units == 4 ) &&
        Math.abs( t ) > 100.0 );
     return uds;
  }

  /**
   * Perform a 'Hard Refresh' on the MPlot. This clears  the componenet and draws from scratch too.
   * 
   */
  public void hardRefresh() {
    // State is reset before resizing so the redraw starts from scratch.
    resetForRefresh();
    resize();
    refresh(0);      
  }

  public void setDragAndDrop(boolean allow, MessageQueue mq) {
    allowDragAndDrop = allow;
    // The drop target is created at most once. Later calls only change the flag.
    if (allow && stringDropTarget == null) {
      stringDropTarget = new StringDropTarget(MW.panel, mq);
    }
  }
  
  public boolean isDragAndDropEnabled() {
    return allowDragAndDrop;
  }

  //-------------------------------------------------------------------
  /** Drop target that turns dropped strings into Tables and queues them
   * as DROPDATA messages.**/
  //-------------------------------------------------------------------
  private class StringDropTarget implements DropTargetListener {

    private DropTarget dt = null;
    private String str = null;
    private MessageQueue mq = null;

    public StringDropTarget(Component comp, MessageQueue mq) {
      this.mq = mq;
      dt = new DropTarget(comp, DnDConstants.ACTION_COPY_OR_MOVE, this);
    }

    //---------------------------------------------------------------
    // DropTargetListener
    //---------------------------------------------------------------

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
      dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    /**
     * The actual work is done here. A Table is built from the
     * dropped string (read as XML when it starts with an XML tag)
     * and, if one was built, it is queued as a DROPDATA message.
     **/
    @Override
    public void drop(DropTargetDropEvent dtde) {
      try {
        Transferable tr = dtde.getTransferable();
        if (tr.isDataFlavorSupported(DataFlavor.stringFlavor)) {
          dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

          str = (String) tr.getTransferData(DataFlavor.stringFlavor);

          try {
            Table t;
            // The text is read as XML only when the tag starts within its first 10 characters. Any
            // other text is parsed directly as a Table.
            if (str.indexOf( "<XML>" ) != -1  && str.indexOf( "<XML>" ) < 10) {
              Table xmlT = new Table();
              XmlFile.fromXML(str, xmlT);
              t = xmlT.getTable("XML");
            } else {
              t = new Table(str);
            }
            // Nothing is queued when the XML holds no "XML" table.
            if (t != null) {
              mq.put("DROPDATA", 0, t, "MAIN");
            }
          } catch (Exception e) {
           Shell.printStackTrace("MPlot Exception in dropData", e);
          }
          // The drop is reported complete even when building the Table threw, because the inner
          // catch handles that error.
          dtde.getDropTargetContext().dropComplete(true);
        }
      } catch (Exception e) {
        Shell.printStackTrace(e);
      }
    }
  } // end of class StringDropTarget


  
  /**
   * @return double value of XStart
   */
  @Deprecated public double getXS() {
    return getXStart();
  }
  private void setXS(double value) {
    setXStart(value);
  }
  private double getXS(int layer) {
    return getXStart(layer);
  }
  
  private void setXD(double size) {
    setXDelta(size);
  }
  
  private double getXD() {
    return getXDelta();
  }
  private double getXD (int layer) {
    return getXDelta(layer);
  }
  
  public void setUseMousePosition(boolean useMousePosition) {
    this.useMousePosition = useMousePosition;
  }

  public boolean hasExtendedRange() {
    // The extended range counts only when there is no base layer or the base layer's default view
    // is 11.
    boolean allowed = baseLayer==null || baseLayer.getDefaultView() == 11;
    return extendedRange && allowed;
  }

  public void setCurrentMMBClickedLocation(Point currentMMBClickedLocation) {
    this.currentMMBClickedLocation = currentMMBClickedLocation;
  }

  public boolean is3DView() {
    return ( view == 15) ||
             view == 9;
  }

  double getZoomLevelAsDecimal() {
    double x1ToUse = rx1;
    double x2ToUse = rx2;
    // Only one side is clamped to the outer range, and the left side is checked first.
    if(rx1 < orx1) {
      x1ToUse = orx1;
    }else if(rx2 > orx2) {
      x2ToUse = orx2;
    }

    double zoomedRange = Math.abs(x1ToUse - x2ToUse);
    double outerBounds = Math.abs(orx1 - orx2);
    // This gives 1.0 when the whole outer range is shown. For example, with orx 0..100 and rx
    // 25..75 it gives 0.5.
    return zoomedRange / outerBounds;
  }
  
   
  @InternalUseOnly
  public void setCutsSwitchOnForPipedLayer2D(boolean cutsOnPipedLayer2D) {
    this.cutsOnPipedLayer2D = cutsOnPipedLayer2D;
  }
  
  boolean getCutsSwitchOnForPipedLayer2D() {
    return this.cutsOnPipedLayer2D;
  }
 
  
  private void nullArchivedFrames() {
    archivedFrames = null;
  }

  public static void setMapRefreshShouldClear(boolean mapRefreshShouldClear) {
    MPlot.mapRefreshShouldClear = mapRefreshShouldClear;
  }
	
	
}
