package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Format;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;

/** Public class MPlot - DataFile display/toolkit engine */

public class MPlot extends MWindow
	implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver, 
		MouseWheelListener
{

	@InternalUseOnly("since 3.3.1") public int view=0;
	@InternalUseOnly("since 3.3.1") public int mode=0;
	@InternalUseOnly("since 3.3.1") public int scale=0;
	@Deprecated public int options=0;
	
	public double mxx, mxb, myy, myb;	//xpix=mxx*x+mxb;  ypix=myy*y+myb
	public double orx1,orx2,ory1,ory2;	//zoomed world range
	private double time;
	@InternalUseOnly public Graphics gc;
	private Format xnf=new Format("###0.###");
	private Format ynf=new Format("###0.###");
	private int xMult=0, yMult=0;
	private Position mp=new Position();
	private int ediv=60;
	int scaleAvg=8;
	@InternalUseOnly("since 3.5.1") public KeyVector layers;
	@InternalUseOnly("since 3.5.1") public View viewer;
	@InternalUseOnly("since 3.5.1") public View view2D;
	@InternalUseOnly("since 3.5.1") public View3D view3D;
	@InternalUseOnly("since 3.5.1") public ViewGeo viewGeo;
	@InternalUseOnly("since 3.5.1") public boolean xvy;
	@InternalUseOnly("since 3.5.1") public boolean is2D;
	@InternalUseOnly("since 3.5.1") public boolean cancel;
	private int xUnitsID=0;
	private int yUnitsID=0;
  private int zUnitsID=0;
  private String customXAxisLabel=null;
  private String customYAxisLabel=null;
  private String customZAxisLabel=null;
	private int level;
  
  private static boolean maxMapOnDragBox=false;
	private boolean baseIsMapLayer;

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

}
