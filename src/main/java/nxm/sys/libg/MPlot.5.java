package nxm.sys.libg;
import java.awt.Frame;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Table;

public class MPlot extends MWindow implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver, MouseWheelListener
{
/** Integer value of the current plot view */
	@InternalUseOnly("since 3.3.1")
	public int view = 0;			// Store 'View' options
/** Integer value of the current plot axis */
	private int axis = 0;
/** Integer value of the current plot mode */
	@InternalUseOnly("since 3.3.1")
	public int mode = 0;			// Store 'Mode' options
/** Integer value of the current plot scale */
	@InternalUseOnly("since 3.3.1")
	public int scale = 0;			// Store 'Scale' options
	private int readout = 0;		// Store 'Readout' options
	private int readoutExt = 0;		// Store 'ReadoutExt' options
/** Integer value of the current plot options */
	@Deprecated
	public int options = 0;			// Store 'Options' options
/** Pixel bounds of the plot area */
	public int ix1, ix2, iy1, iy2;
/** Current view range in X */
	public double rx1, rx2;
/** Current view range in Y */
	public double ry1, ry2;
/** Current view range in Z */
	public double rz1, rz2;
/** Original ranges */
	public double orx1, orx2;
	public double ory1, ory2;
	public double orz1, orz2;
	@Deprecated
	public double frx1, frx2, fry1, fry2;
	private double minRange = 50;	// Minimum rescale range
	private double maxRange = 100;	// Maximum rescale range
/** The number of popups open for this plot */
	public volatile int popupCount = 0;
/** The full map extents */
	@InternalUseOnly
	public Table outerLimits;
/** The current view or extents */
	@InternalUseOnly
	public Table viewLimits;
	private GLegend legend;
	int scaleAvg = 8;
	private boolean resizing;
	private LayerDrawable layerDrawable = null;
	private static boolean maxMapOnDragBox;
	private boolean dragboxAdjustment = false;
	private int wmsLayerCnt;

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
		new GMenu(this,"MPlot.cfg","View,Scale,CxMode,Axis,Readout,ReadoutExt,Options",0,0,this);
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

		else if(menuname.equals("MODE")) {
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


}
