package nxm.sys.libg;

import nxm.sys.inc.Indexable;
import nxm.sys.inc.Tablizable;
import nxm.sys.lib.Convert;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

//
//   ===============================
//   DragBox - Coordinate Definitions
//   ===============================
//
//   the dragbox coordinate system just corresponds to
//   the 'natural' world coordinates.
//
@SuppressWarnings("javadoc")
public class DragBox implements Indexable, Tablizable
{
	// ===== attributes
	private double		xmin, xmax, ymin, ymax, tmin, tmax, t1, t2;
	/**
	 * When non-null, the box is a geo view holding geoXmin, geoXmax, geoYmin and geoYmax at 0-3.
	 * The array is kept by reference, so the setGeo methods write into the caller's array.
	 */
	private double[]	geov;
	
	/**
	 * Needs at least four values, in xmin, xmax, ymin, ymax order. Any further values are ignored,
	 * and the T values stay unset.
	 */
	public DragBox(double[] values)			{ this(values[0], values[1], values[2], values[3]); }
	public DragBox(double xmin, double xmax, double ymin, double ymax)
	{
		// Only construction sorts each pair so that min <= max. The setters store values as given.
		this.xmin = Math.min(xmin, xmax); this.xmax = Math.max(xmin, xmax);
		this.ymin = Math.min(ymin, ymax); this.ymax = Math.max(ymin, ymax);
		// NaN marks an unset T value, and toTable leaves such keys out.
		this.tmin = Double.NaN;	this.tmax = Double.NaN;
		this.t1 = Double.NaN;	this.t2 = Double.NaN;
	}
	DragBox(double xmin, double xmax, double ymin, double ymax, double[] geov)
	{
		this(xmin, xmax, ymin, ymax);
		this.geov = geov;
	}
	
	// ===== dragbox X, Y and T access
	public void   setXMin(double in) {xmin = in;}
	public double getXMin()          {return xmin;}
	public void   setXMax(double in) {xmax = in;}
	public double getXMax()          {return xmax;}
	public void   setYMin(double in) {ymin = in;}
	public double getYMin()          {return ymin;}
	public void   setYMax(double in) {ymax = in;}
	public double getYMax()          {return ymax;}
	public void   setTMin(double in) {tmin = in;}
	public double getTMin()          {return tmin;}
	public void   setTMax(double in) {tmax = in;}
	public double getTMax()          {return tmax;}
	public void   setT1(double in)   {t1 = in;}
	public double getT1()            {return t1;}
	public void   setT2(double in)   {t2 = in;}
	public double getT2()            {return t2;}
	
	// ===== latlon access
	boolean isGeoView()         {return geov != null;}
	/**
	 * Without a geo array the getters return NaN and the setters do nothing.
	 */
	double  getGeoXMin()        {return isGeoView() ? geov[0] : Double.NaN;}
	double  getGeoXMax()        {return isGeoView() ? geov[1] : Double.NaN;}
	double  getGeoYMin()        {return isGeoView() ? geov[2] : Double.NaN;}
	double  getGeoYMax()        {return isGeoView() ? geov[3] : Double.NaN;}
	void    setGeoXMin(double in) {if (isGeoView()) geov[0] = in;}
	void    setGeoXMax(double in) {if (isGeoView()) geov[1] = in;}
	void    setGeoYMin(double in) {if (isGeoView()) geov[2] = in;}
	void    setGeoYMax(double in) {if (isGeoView()) geov[3] = in;}
	
	@Override public Table	toTable()
	{
		Table tbl = new Table();
		tbl.put("XMIN", getXMin());
		tbl.put("XMAX", getXMax());
		tbl.put("YMIN", getYMin());
		tbl.put("YMAX", getYMax());
		if (!Double.isNaN(getTMin()))	tbl.put("TMIN", getTMin());
		if (!Double.isNaN(getTMax()))	tbl.put("TMAX", getTMax());
		if (!Double.isNaN(getT1()))		tbl.put("T1", getT1());
		if (!Double.isNaN(getT2()))		tbl.put("T2", getT2());
		return tbl;
	}
	
	/**
	 * Returns null when neither key set is complete. If both are present, the center form wins.
	 */
	public static DragBox	fromTable(Table tbl)
	{
		DragBox db = null;
		
		// if keys 'X', 'Y', 'DX' and 'DY' exist then use this version of conversion (plus 'T' and 'DT' if present)
		// else look for 'XMIN', 'XMAX', 'YMIN', 'YMAX' (plus 'TMIN', 'TMAX', 'T1', 'T2' if present) and grab values
		if (tbl.containsKey("X") && tbl.containsKey("Y") && tbl.containsKey("DX") && tbl.containsKey("DY")) {
			// Note : Using Math.abs to account for negative delts.
			double midX = tbl.getD("X");
			double midY = tbl.getD("Y");
			double dX = Math.abs(tbl.getD("DX"));
			double dY = Math.abs(tbl.getD("DY"));

			// Example: X=10 and DX=-4 give XMIN 8 and XMAX 12, since the width is taken as
			// absolute.
			db = new DragBox(midX - (dX / 2), midX + (dX / 2), midY - (dY / 2), midY + (dY / 2));

			// T and DT
			if (tbl.containsKey("T") && tbl.containsKey("DT")) {
				// T and DT are read only in the center form. T1 and T2 are read only in the
				// min/max form.
				double t = tbl.getD("T");
				double dt = Math.abs(tbl.getD("DT"));
				db.setTMin(t - (dt / 2));
				db.setTMax(t + (dt / 2));
			}
		} else if (tbl.containsKey("XMIN") && tbl.containsKey("XMAX") && tbl.containsKey("YMIN") && tbl.containsKey("YMAX")) {
			double xMin = tbl.getD("XMIN");
			double xMax = tbl.getD("XMAX");
			double yMin = tbl.getD("YMIN");
			double yMax = tbl.getD("YMAX");

			db = new DragBox(xMin, xMax, yMin, yMax);

			if (tbl.containsKey("TMIN") && tbl.containsKey("TMAX"))
			{
				// TMIN and TMAX are stored as given, not reordered.
				db.setTMin(tbl.getD("TMIN"));
				db.setTMax(tbl.getD("TMAX"));
			}

			if (tbl.containsKey("T1") && tbl.containsKey("T2")) {
				db.setT1(tbl.getD("T1"));
				db.setT2(tbl.getD("T2"));
			}
		}

		return db;		
		}

	@Override public String	toString() { return "DragBox:" + toTable(); }
	
	// ------------------------------------------------ Deprecated Methods ------------------------------------------------
	/**
	 * Interface done for backwards compatibility.  Java users should use getXMin(), getYMax()[geo zoom uses geoXMin(), geoYMax()], etc.
	 * @param index
	 *            For a geo view: 0-1 are geoXmin/geoXmax, 2-3 are geoYmin/geoYmax,
	 * 			  4-5 are Xmin/Xmax, 6 is Ymax and 7 is Ymin.
	 * 			  Otherwise: 0-1 are Xmin/Xmax, 2-3 are Ymin/Ymax and 4-5 are Tmin/Tmax.
	 *
	 * @return value at the specified index
	 * @deprecated Use {@link #getXMin()}, etc as necessary. at you peril.
	 */
	@Deprecated
	@Override 
	public Object	getIndex(int index)
	{
		// In a geo view, 0-3 are the geo values, and 6 is YMAX ahead of 7 for YMIN; the T values
		// cannot be reached. Otherwise, 0-5 run from XMIN through TMAX.
		double val = 0;
		String str = null;

		if (isGeoView()) {
			switch(index) {
			case 0:
				val = getGeoXMin();
				str = "XMIN"; break;
			case 1:
				val = getGeoXMax();
				str = "XMAX"; break;
			case 2:
				val = getGeoYMin();
				str = "YMIN"; break;
			case 3:
				val = getGeoYMax();
				str = "YMAX"; break;
			case 4:
				val = getXMin();
				str = "XMIN"; break;
			case 5:
				val = getXMax();
				str = "XMAX"; break;
			case 6:
				val = getYMax();
				str = "YMAX"; break;
			case 7:
				val = getYMin();
				str = "YMIN"; break;
			default:
				throw new MidasException("DragBox: Invalid index " + index) ;
			}
		} else {
			switch(index) {
			case 0:
				val = getXMin();
				str = "XMIN"; break;
			case 1:
				val = getXMax();
				str = "XMAX"; break;
			case 2:
				val = getYMin();
				str = "YMIN"; break;
			case 3:
				val = getYMax();
				str = "YMAX"; break;
			case 4:
				val = getTMin();
				str = "TMIN"; break;
			case 5:
				val = getTMax();
				str = "TMAX"; break;
			default:
				throw new MidasException("DragBox: Invalid index " + index) ;
			}
		}

		// A deprecation notice is issued on every call that does not throw.
		if (isGeoView() && index <= 3) 
			deprecate("Getting Geodetic Viewer values is deprecated, use " + str + ".");
		else 
		deprecate("Getting DRAGBOX/ZOOM value using " + index + " is deprecated, use " + str + ".");

		return val;
		}
	
	/**
	 * Interface done for backwards compatibility.  Java users should use setXMin(), setYMax()[geo zoom uses setGeoXMin(), setGeoYMax()], etc.
	 * @param index 
	 * 			see getIndex
	 * @param value
	 * 			value to set
	 * @deprecated  Use {@link #setXMin(double )}, etc as necessary. at you peril.
	 */
	@Deprecated
	@Override
	public void	setIndex(int index, Object value)
	{
		// The value is converted before the index is checked.
		double val = Convert.o2d(value);
		String str = null;

		if (isGeoView()) {
			switch(index) {
			case 0:
				setGeoXMin(val);
				str = "XMIN"; break;
			case 1:
				setGeoXMax(val);
				str = "XMAX"; break;
			case 2:
				setGeoYMin(val);
				str = "YMIN"; break;
			case 3:
				setGeoYMax(val);
				str = "YMAX"; break;
			case 4:
				setXMin(val);
				str = "XMIN"; break;
			case 5:
				setXMax(val);
				str = "XMAX"; break;
			case 6:
				setYMax(val);
				str = "YMAX"; break;
			case 7:
				setYMin(val);
				str = "YMIN"; break;

			default:
				throw new MidasException("DragBox: Invalid index " + index) ;
			}
		} else {
			switch(index) {
			case 0:
				setXMin(val);
				str = "XMIN"; break;
			case 1:
				setXMax(val);
				str = "XMAX"; break;
			case 2:
				setYMin(val);
				str = "YMIN"; break;
			case 3:
				setYMax(val);
				str = "YMAX"; break;
			case 4:
				setTMin(val);
				str = "TMIN"; break;
			case 5:
				setTMax(val);
				str = "TMAX"; break;
			default:
				throw new MidasException("DragBox: Invalid index " + index) ;
			}
		}

		if (isGeoView() && index <= 3) 
			deprecate("Setting Geodetic Viewer values is deprecated, use " + str + ".");
		else 
		deprecate("Setting DRAGBOX/ZOOM value using " + index + " is deprecated, use " + str + ".");
	}
	
	/**
	 * @return number of values  - for the entire box
	 * @deprecated Use {@link #getIndex(int)}, etc as necessary. at you peril.
	 */
	@Deprecated
	@Override
	public int getSize() {
		// Matches the index ranges accepted by getIndex and setIndex.
		return isGeoView() ? 8 : 6;
	}
	/*
	 * Used for elements with @Deprecated above.
	 */
	private static final void deprecate(String msg) {
		Shell.getSharedMidasContext().deprecate("DragBox: " + msg);
	}
	
}
