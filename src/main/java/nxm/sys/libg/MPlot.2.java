package nxm.sys.libg;
import java.awt.Point;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.MFormat;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

/**
 * The frame manager in graphics: it holds the layers and features of a plot
 * and renders them through the active view. When opened, the plot starts in
 * view 0 with the X, Y and Z ranges going from zero to one.
 */
public class MPlot extends MWindow implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver,
		MouseWheelListener {
	/**
	 * The view last applied together with a zoom and range reset. Comparing it with view decides
	 * whether a reset is still owed.
	 */
	private int userView = 0;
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
	 * Stays null until a middle-button click is recorded, and getSelectedFeature returns null
	 * until then.
	 */
	private Point currentMMBClickedLocation;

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

	public static int DATE_FORMAT_SIMPLEDATEFORMAT = 97;
	public static int DATE_FORMAT_AUTO = 98;
	public static int DATE_FORMAT_DEFAULT = 99;
	/**
	 * The special values 97 to 99 lie above every index in the time code list, so they cannot
	 * collide with a named format.
	 */
	private int dateFormat = DATE_FORMAT_DEFAULT;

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

	private boolean axisIndex = false;

	/**
	 * Axis index mode
	 * 
	 * @return <CODE>true</CODE> if axis index mode is on
	 */
	public boolean isAxisIndex() {
		return axisIndex;
	}

	private boolean isSwing = Theme.getOption(4);

	/**
	 * Get the rendering mode used by this plot object
	 * 
	 * @return <CODE>true</CODE> if this plot uses Swing rendering
	 */
	public boolean isSwing() {
		return isSwing;
	}

	private int zUnitsID = 0;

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

	boolean labelResolution = false;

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

	boolean resolveHandleLayerLabels = true;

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

	boolean axisAlign = false;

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

	private double time;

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
	private MFormat dateMFormat;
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

	// Whether the base layer is a Layer2D or LayerImage
	private boolean baseIsLayer2DorImage;
	// Whether the base layer is a LayerMap, LayerPoly or LayerShape
	private boolean baseIsMapLayer;
	/**
	 * When true, setBaseLayer keeps option bit 0x10000 in step with the base layer type.
	 */
	private boolean autoSetLimitBoundsOption = true;

	@Deprecated
	public int viewLast;
	@InternalUseOnly("since 3.3.1")
	public int modeLast, tw, th;
	private int ta;
	public int ix1, ix2, iy1, iy2; // axis extremes (pixels)
	private int ndx, ndy, ndz; // number of digits in each axis
	public double rx1, rx2, ry1, ry2, rz1, rz2, orx1, orx2, ory1, ory2, orz1, orz2;
	@Deprecated
	public double frx1, frx2, fry1, fry2, frz1, frz2; // axis extremes (data values)
	private int level, lastLevel; // unzoom levels
	private boolean extendedRange = false;
	@InternalUseOnly
	public Table outerLimits;
	@InternalUseOnly
	public Table viewLimits;
	/**
	 * Matches the pattern setPrecision(3) builds, consistent with the initial precision of 3.
	 */
	private DecimalFormat nf = new DecimalFormat("###0.###"); // default format
	private LayerGrid layerGrid;
	private Layer baseLayer;
	private GLegend legend;
	private FeatureGroupMap featureGroups;
	ArrayList<PopUpHTML> featurePopups = new ArrayList<>();
	@InternalUseOnly("since 3.5.1")
	public KeyVector layers;
	@InternalUseOnly("since 3.5.1")
	public KeyVector features;
	@InternalUseOnly("since 3.5.1")
	public View viewer;
	@InternalUseOnly("since 3.5.1")
	public View view2D;
	@InternalUseOnly("since 3.5.1")
	public View3D view3D;
	@InternalUseOnly("since 3.5.1")
	public ViewGeo viewGeo;
	@InternalUseOnly("since 3.5.1")
	public ViewPolar viewPolar;
	@InternalUseOnly("since 3.5.1")
	public ViewMercader viewMerc;
	@InternalUseOnly("since 3.5.1")
	public boolean xvy; // is Y vs X ?
	@InternalUseOnly("since 3.5.1")
	public boolean is2D; // is 2D ? (including mercator)
	private int precision = 3; // Number of digits on the end
	@InternalUseOnly("since 3.3.1")
	public int view, initValues;
	private int axis;
	@InternalUseOnly("since 3.3.1")
	public int mode, scale;
	private int readout;
	private int readoutExt;
	@Deprecated
	public int options;
	@Deprecated
	public int dRangeUnits = 1;
	/**
	 * Select which readout word the private setReadout reads and writes.
	 */
	private int READOUT_OPTION_MAIN = 1;
	private int READOUT_OPTION_EXT = 2;
	@InternalUseOnly
	public static double FEATURE_SELECT_TOLERANCE = .05;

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
			PopUpHTML c = (PopUpHTML) i.next();
			c.close();
		}
		// Clearing after closing means a second close does not close the same popups again.
		featurePopups.clear();
	}
}
