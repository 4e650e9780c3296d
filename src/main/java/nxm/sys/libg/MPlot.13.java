package nxm.sys.libg;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Transform;

public class MPlot extends MWindow implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver,
		MouseWheelListener {

	@InternalUseOnly("since 3.3.1")
	public int view = 0;
	@Deprecated
	public int options = 0;
	public int ix1;
	public int ix2;
	public int ix21;
	public int iy1;
	public int iy2;
	public int iy21;
	public double mxx;
	public double myy;
	public double mxb;
	public double myb;
	@InternalUseOnly
	public Graphics gc;

	/**
	 * Points per pixel column above which lines of more than 256 points are drawn compressed.
	 */
	private int maxcmp = 128;

	private double [] edata;
	private Transform et;
	/**
	 * Upper bound on ellipse segments when the resolution is automatic.
	 */
	private int ediv = 60;

	@InternalUseOnly("since 3.5.1")
	public View viewer;
	@InternalUseOnly("since 3.5.1")
	public ViewMercader viewMerc;
	@InternalUseOnly("since 3.5.1")
	public boolean xvy;
	@InternalUseOnly("since 3.5.1")
	public boolean cancel;
	/**
	 * Conversion buffer of 4096 points, shared by every drawLine call.
	 */
	public Pix pix = new Pix(4096, 0);

	/** mxx threshold above which lines may be trimmed to the visible area **/
	static final double HIGH_ZOOM_MXX = Integer.MAX_VALUE / MPlot.LONGITUDE_RANGE;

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

}
