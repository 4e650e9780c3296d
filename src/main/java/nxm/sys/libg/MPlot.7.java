package nxm.sys.libg;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;
import javax.swing.Timer;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.Position;
import nxm.sys.lib.Table;

public class MPlot extends MWindow implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver, MouseWheelListener {
	@InternalUseOnly("since 3.3.1") public int view= 0;
	@Deprecated public int options= 0;

	public int ix1;
	public int ix2;
	public int iy1;
	public int iy2;
	public double rx1;
	public double rx2;
	public double ry1;
	public double ry2;

	public double mxx;

	public double myy;

	public double mxb;
	public double myb;
	private double brx;
	private double bry;
	private double brxd;
	private double bryd;

	public double orx1;
	public double orx2;
	public double ory1;
	public double ory2;

	@Deprecated public double frx1;
	@Deprecated public double frx2;
	@Deprecated public double fry1;
	@Deprecated public double fry2;

	private float zoomAdjust=0.1f;
	private float zoomMult=5f;
	private boolean dblClickZoom=false;
	private boolean mouseWheelZoom=false;
	private Table keyMap;
	private int clickCount=0;
	
	@InternalUseOnly("since 3.5.1") public View viewer;
	@InternalUseOnly("since 3.5.1") public ViewMercader viewMerc;
	@InternalUseOnly("since 3.5.1") public boolean xvy;  // is x represented vertically on g2d
	
	public static int LONGITUDE_RANGE = 360;
	public static int LATITUDE_RANGE = 180;
	
	private static int doubleClickInterval;
	private boolean panning = false;
	private boolean baseIsLayer2DorImage;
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
		// keyMap must be set by setKeyMapTable before any key arrives. Key text is compared in
		// upper case.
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
}
