package nxm.sys.libg;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.libm.Tolerance;

public class MPlot extends MWindow
implements MessageHandler,DataTypes,Constants,Chainable,ImageObserver,MouseWheelListener {
	
	/** View mode.*/
	@InternalUseOnly("since 3.3.1")
	public int view=0;
	/** Axis options bit mask. Bit 1 enables the axis layout handled in setup(). */
	private int axis=0;
	private int readout=0;
	/** Character cell width and height used to reserve space for labels */
	@InternalUseOnly("since 3.3.1")
	public int tw,th;
	/** Drawing area
	<pre>ix1 - plot drawing area left
	ix2 - Right edge of the plot
	ix21 - Length of X axis of a plot
	iy1 - Plot drawing area top
	iy2 - Bottom edge of the plot
	iy21 - Length of Y axis of a plot
	iz1,iz2 - Z axis drawing range</pre> */
	public int ix1,ix2,ix21;
	public int iy1,iy2,iy21;
	public int iz1, iz2;
	private int ndx,ndy,ndz;
	/** Plot data area
	<pre>rx1 - Minimum real X value (left edge of the drawing area)
	rx2 - Maximum real X value (right edge)
	mxx - X scaling multiplication factor
	mxb - X scaling bias factor
	ry1 - Minimum real Y value (bottom edge of the plot)
	ry2 - Maximum real Y value (top edge of the plot)</pre> */
	public double rx1,rx2,ry1,ry2;
	public double rz1,rz2;
	public double mxx, myy;
	public double mxb, myb;
	private double mzz, mzb;
	/** User x controlled plot limits for unzoom*/
	public double orx1, orx2;
	/** User y controlled plot limits */
	public double ory1, ory2;
	@Deprecated
	public double frx1, frx2, fry1, fry2;
	/** Whether the plot has been "zoomed" or not. */
	private boolean zoomed=false;
	/** Scroll bar mode bit mask */
	private int scroll;
	/** Scroll bar data start and delta */
	private int isx,isxd,isy,isyd;
	/** Color legend */
	private GLegend legend;	
	/** zoom stack */
	private double[] rstk=new double[105];
	@InternalUseOnly("since 3.5.1")
	public KeyVector layers;
	/** Layer view */
	@InternalUseOnly("since 3.5.1")
	public View viewer;
	@InternalUseOnly("since 3.5.1")
	public ViewGeo viewGeo;
	@InternalUseOnly("since 3.5.1")
	public boolean xvy;
	private boolean needRefresh;
	private boolean resizing;
	private MBox oarbox = new MBox();
	/** Zoom level */
	private int level;
	private PlotCanvas canvas;
	
	/**
	 * The continuous range -180..540 covers two full turns, so a panned longitude window never has
	 * to split at the seam.
	 */
	static int LONGITUDE_DEFAULT_MIN = -180;
	static int LONGITUDE_DEFAULT_MAX = 180;
	static int LONGITUDE_CONTINUOUS_MIN = -180;
	static int LONGITUDE_CONTINUOUS_MAX = 540;
	public static int LONGITUDE_RANGE = 360;
	private boolean extendedRange=false;
	/** True while panning; setup() then keeps the current aspect ratio. */
	private boolean panning=false;
	
	/** Pixels claimed by labels; cleared whenever the layout changes. */
	private volatile int[][] pixelsClaimedByLabels=null;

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
			lay.setYAxis(value,lay.zdelta);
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
}
