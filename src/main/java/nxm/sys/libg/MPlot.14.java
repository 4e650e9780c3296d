package nxm.sys.libg;
import java.awt.Graphics;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Position;
import nxm.sys.lib.Transform;

public class MPlot 
extends MWindow
implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver, MouseWheelListener {
	public int iy1, iy2;
	@InternalUseOnly public Graphics gc;
	/**	x,y,z coord array for ellipse points; allocated as needed */  
	private double[] edata;
	/**	x,y,z coord array for cone points; allocated as needed */  
	private double[] cdata;
	/** Transform to go from TOP to ECR space on ellipse points. */
	private Transform et;
	/** Reusable Transform to convert to TOP space for source cone points. */
	private Transform ctp;
	/** Reusable Transform to convert to TOP space for end cone points. */
	private Transform ctq;
	/** how many divisions used around ellipse */
	private int ediv = 60;
	private Line lastLine; // Line used in previous drawPixels call
	@InternalUseOnly ("since 3.5.1") public View viewer;
	@InternalUseOnly ("since 3.5.1") public boolean xvy; // if true x and y are swapped when drawing compressed pixels
	public Pix tpix = new Pix (4, 1);
	static int LONGITUDE_DEFAULT_MIN = -180;
	static int LONGITUDE_DEFAULT_MAX = 180;
    public static int LONGITUDE_RANGE = 360;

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
		cr = (double) r * Math.tan (0.017453292519943295 * angle); 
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


}
