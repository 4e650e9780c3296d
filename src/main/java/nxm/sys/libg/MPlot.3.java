package nxm.sys.libg;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.FileName;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;
import nxm.sys.libm.Tolerance;

public class MPlot extends MWindow implements MessageHandler, DataTypes, Constants, Chainable,
        ImageObserver, MouseWheelListener {
	/**
	 * the current viewing/drawing options of MPLOT display layers.
	 */
	@InternalUseOnly("since 3.3.1")
	public int view = 0;

	/**
	 * the scale mode of the plot. see also setScale(int)
	 * @see #setScale
	 */
	@InternalUseOnly("since 3.3.1")
	public int scale = 0;

	/** more layer render options. */
	@Deprecated
	public int options = 0;
	/**
	 * the top upper left (x1,y1) and bottom lower right (x2,y2) 
	 * of the plot defined in pixels relative to the PlotContent
	 * area.
	 */
	public int ix1, ix2, iy1, iy2;
	
	/** 
	 * the real (double-valued) limits of the plot. Note
	 * that the coordinate system is such that x1 &lt; x2
	 * and y1 &lt; y2.
	 */
	public double rx1, rx2, ry1, ry2, rz1, rz2;

	/**
	 * the outer floating point limits of the plot.
     */
    public double orx1, orx2, ory1, ory2, orz1, orz2;

    private double minRange = 50.0;
    private double maxRange = 100.0;

    /**
	 * valid keys for these special limit tables are: x1, x2,
	 * y1, y2, z1, and z2. Must contain x &lt; X and y &lt; Y.
	 */
	@InternalUseOnly
	public Table outerLimits;

	/**
	 * valid keys for these special limit tables are: x1, x2,
	 * y1, y2, z1, and z2. Must contain x &lt; X and y &lt; Y.
	 * These are the user restricted AKA view limits.
	 */
	@InternalUseOnly
	public Table viewLimits;

	/**
	 * a vector containing the array of layers in this MPlot
	 */
	@InternalUseOnly("since 3.5.1")
	public KeyVector layers;

	/** 
	 * buffers the plot slightly from X/Y axis edges.
	 */
	private double axisBuffer = 1e-12;

	/**
	 * nesting level; useRange() and rescaling only happen at level 0.
	 */
	private int level;

	/**
	 * flag used to indicate that outer limits LimitBounds options should be added/removed
	 * as outer limits are added/deleted.
	 */
	private boolean autoSetLimitBoundsOption = true;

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
			key = translateLimitsKey(key);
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
			key = translateLimitsKey(key);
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
}
