/*
 * Static helpers that turn geodetic points into pixel coordinates and draw them on transparent
 * ARGB images. geodetic2ScaledXY first gets the longitude and latitude bounds from
 * getLonLatBounds. It then scales the points to fit an image of twice the given centre, and its
 * two arrays feed getLineStringImage or getPolygonImage. Longitudes spanning more than half of
 * MPlot.LONGITUDE_RANGE are treated as crossing the antimeridian, and negative values are shifted
 * up by the full range.
 */
package nxm.sys.libg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import nxm.sys.inc.InternalUseOnly;

public class PopUpImage {
  
	private PopUpImage() {}
	
	
	/**
	 * A longitude span above this is taken to cross the antimeridian.
	 */
	private static final int HALF_LONGITUDE_RANGE = MPlot.LONGITUDE_RANGE/2; 
	/**
	 * Row indices into the two-row point arrays: x values are in row 0 and y values in row 1.
	 */
	private static final int X_IDX = 0;
	private static final int Y_IDX = 1;

	
    
    @InternalUseOnly
	public static BufferedImage getLineStringImage(int width, int height, int[][] xyPoints, Color color) {
		BufferedImage img=new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);

		// drawing a LineString
		img.createGraphics();
		Graphics2D g2d = (Graphics2D) img.getGraphics();
		g2d.setColor(color);
		g2d.setStroke(new BasicStroke(3f));
		// Draws one segment per consecutive pair, so n points give n-1 segments and fewer than two
		// points draw nothing.
		for (int i=0; i<xyPoints[X_IDX].length-1; i++) {
			g2d.drawLine(xyPoints[X_IDX][i], xyPoints[Y_IDX][i], xyPoints[X_IDX][i+1], xyPoints[Y_IDX][i+1]);
		}
		return img;
	}
	
    @InternalUseOnly
	public static BufferedImage getPolygonImage(int width, int height, int[][] xyPoints, Color color, boolean fill) {
		BufferedImage img=new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);

		// drawing a Polygon
		img.createGraphics();
		Graphics2D g2d = (Graphics2D) img.getGraphics();
		g2d.setColor(color);
		g2d.setStroke(new BasicStroke(3f));
		// drawPolygon joins the last point back to the first, so the outline is closed without
		// repeating the start point.
		g2d.drawPolygon(xyPoints[X_IDX], xyPoints[Y_IDX], xyPoints[X_IDX].length);
		if (fill)
			g2d.fillPolygon(xyPoints[X_IDX], xyPoints[Y_IDX], xyPoints[X_IDX].length);
		return img;
	}
	
    
	/**
	 * geopoints holds records of dim values each, with longitude at lonOff and latitude at latOff
	 * inside each record, and the result fits a 2*xCenter by 2*yCenter image.
	 */
	@InternalUseOnly
	public static int[][] geodetic2ScaledXY(int xCenter, int yCenter, double[] geopoints, int lonOff, int latOff, int dim) {

	    double[] lonLatBounds = getLonLatBounds(geopoints, lonOff, latOff, dim);
	    
	    double imgMinLon = lonLatBounds[0]; 
	    double imgMaxLon = lonLatBounds[1]; 
	    double imgMinLat = lonLatBounds[2]; 
	    double imgMaxLat = lonLatBounds[3]; 
	    double lt0LonAdj = lonLatBounds[4]; 
	    double lt0LatAdj = lonLatBounds[5]; 

		// scale so that the bounds fit into the image
		double scaleFactor = 2 * Math.min(xCenter/(imgMaxLon-imgMinLon), yCenter/(imgMaxLat-imgMinLat));
		
		// to avoid rounding to the image dimensions
		int margin=0;
		// Example with xCenter=yCenter=50, a longitude span of 10 and a latitude span of 5: the
		// first scale is 2*min(5,10)=10. That is below 50, so with a margin of 1 it becomes
		// 0.9*2*min(50/12,50/7)=7.5. The largest longitude then maps to (10+1)*7.5=82.
		if (scaleFactor<xCenter) {
			margin=1;
			scaleFactor = 0.9 * 2 * Math.min(xCenter/(imgMaxLon-imgMinLon+2*margin), yCenter/(imgMaxLat-imgMinLat+2*margin));
		}
		
		// convert geodetic points to x,y
		int[] xVals = new int[geopoints.length/dim];
		int[] yVals = new int[geopoints.length/dim];
		for (int i=0,idx=0; i<geopoints.length; i+=dim) {
			// lt0LonAdj is nonzero only for antimeridian-crossing sets, where it moves negative
			// longitudes past the positive ones; lt0LatAdj is always 0, so latitudes pass
			// unchanged.
			double lonAdjusted = (geopoints[i+lonOff] < 0) ? geopoints[i+lonOff]+lt0LonAdj : geopoints[i+lonOff];
			double latAdjusted = (geopoints[i+latOff] < 0) ? geopoints[i+latOff]+lt0LatAdj : geopoints[i+latOff];
			xVals[idx] = (int) ((lonAdjusted-imgMinLon+margin)*scaleFactor);
			// Screen y grows downward, so latitude is subtracted from the image height to put
			// north at the top.
			yVals[idx] = (int) (2*yCenter - (latAdjusted-imgMinLat+margin)*scaleFactor);
			idx++;
		}
		
		return new int[][] {xVals, yVals};
	}

	
	
	// Return min/max lonLat values plus the lt0LonAdj, lt0LatAdj values
	@InternalUseOnly
	public static double[] getLonLatBounds(double[] geopoints, int lonOff, int latOff, int dim) {
	    
		// Starting values sit at the opposite extremes, so any point replaces them; with no points
		// they are returned as they are.
		double minLon=180, maxLon=-180, minLat=90, maxLat=-90, lt0LonAdj=0, lt0LatAdj=0;
		for (int i=0; i<geopoints.length; i+=dim) {
			if (geopoints[i+lonOff]<minLon) minLon = geopoints[i+lonOff];
			if (geopoints[i+lonOff]>maxLon) maxLon = geopoints[i+lonOff];
			if (geopoints[i+latOff]<minLat) minLat = geopoints[i+latOff];
			if (geopoints[i+latOff]>maxLat) maxLat = geopoints[i+latOff];
		}
		// For points at 170 and -170 whose span exceeds this threshold, min becomes 170 and max
		// becomes -170 plus the range, so the bounds cover only the short way across the
		// antimeridian.
		if (maxLon-minLon > HALF_LONGITUDE_RANGE) {
			lt0LonAdj = MPlot.LONGITUDE_RANGE;
			double newMin = maxLon, newMax = minLon;
			for (int i=0; i<geopoints.length; i+=dim) {
				double lon = geopoints[i+lonOff];
				// newMin looks for the smallest non-negative longitude and newMax for the largest
				// negative one, starting from the opposite extremes.
				if (lon>=0 && lon<newMin) newMin = lon;
				if (lon<0 && lon>newMax) newMax = lon;
			}
			minLon = newMin;
			maxLon = newMax + MPlot.LONGITUDE_RANGE;
		}

		return new double[] {minLon, maxLon, minLat, maxLat, lt0LonAdj, lt0LatAdj};
	}
	
}
