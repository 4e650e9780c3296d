/*
 * Converts a stream of numeric samples into packed ARGB pixel values. open reads the input and
 * creates an SL-format output shaped after it. It builds a colormap from the COLORMAP, NUMCOLORS,
 * ALPHA and optional /ALPHA0COLOR settings, and derives a linear scale from MIN and MAX. Each
 * process call reads a block of frames, maps every element through fa2color and writes the
 * resulting ints.
 */
package nxm.sys.prim;

import java.awt.Color;

import nxm.sys.inc.MidasColor;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.libg.MColor;

public class convertargb extends Primitive {
	private DataFile hin, hout;
	private Data data;
	private int   alpha;
	private String colormapType;
	private int   numColors;
	private Color[] colormap;
	private float scale0;
	private float scale1;
	private int   frameSize;
	/**
	 * Used when /ALPHA0COLOR is given as an empty string; the true flag makes the alpha byte of
	 * the packed value count, so this color is fully transparent.
	 */
	private static final Color DEF_TRANSPARENT_COLOR   = new Color(0, true);

	@Override
    public int open() {
		hin  = MA.getDataFile("IN");
		hin.open();
		frameSize = hin.getFrameSize();

		hout = MA.getDataFile("OUT", hin, 0);
		hout.setFormat("SL");
		hout.open();
		
		alpha = MA.getL("ALPHA", 127);
		colormapType = MA.getS("COLORMAP", "RAMP");
		numColors = MA.getL("NUMCOLORS", -1);

		Color transparentColor = getTransparentColor();

		colormap = (transparentColor == null) ? MColor.getColorMap(colormapType, numColors, alpha)
		         : MColor.getColorMap(colormapType, numColors, alpha, transparentColor);

		// The colormap may hold a different count than was asked for, as with the default
		// NUMCOLORS of -1, so numColors is taken from the map and the scale below spans its last
		// index.
		if (colormap.length - 1 != numColors) {
			numColors = colormap.length - 1;
		}

		float min = MA.getF("MIN", 0);
		float max = MA.getF("MAX", 1);

		scale0 = min;
		// Maps MIN..MAX onto 0..numColors; for example MIN 0, MAX 1 and an 11-entry map give
		// scale1 = 10.
		scale1 = numColors / (max - min);
		
		// Elements per read are at least 1, and are capped by the input size and by how many
		// elements fit in bufSize bytes; /TL overrides this.
		xfer = Math.max(1, (int) Math.min(hin.getSize(), bufSize/hin.dbpe));		
		xfer = MA.getL("/TL", xfer);

		data = hin.getDataBuffer(xfer);

		if (verbose) {
			M.info(toString());
		}
		
		return 0;
	}

	/**
	 * Returns null when /ALPHA0COLOR is absent or null, which makes open pick the colormap
	 * overload without a transparent color.
	 */
	private Color getTransparentColor() {
		if (!MA.isPresent("/ALPHA0COLOR")) {
			return null;
		}

		Object objTransparent = MA.getO("/ALPHA0COLOR");

		if (objTransparent == null) {
			return null;
		}

		if (objTransparent instanceof String
			&& ((String) objTransparent).isEmpty()) {
			objTransparent = DEF_TRANSPARENT_COLOR;
		}

		return MidasColor.getColor(objTransparent, null);
	}

	@Override
    public int process() {
		int n = hin.read(data);

		if (n > 0) {
			float[] fbuf = data.castF(true);
			// read counts frames, so frameSize*n elements are converted.
			int[]   buf  = fa2color(null, fbuf, frameSize*n, scale0, scale1, colormap);

			Data dataout = new Data(buf);
			hout.write(dataout, n);

			// Paired with the castF above, and done only after the output has been written.
			data.uncast(fbuf, false);
		} else if (n == 0)
			return -1;
		else {
			return 9;
		}

		return 0;
	}

	/**
	 * Converts all of fbuf.
	 */
	@Deprecated
	public static int[] fa2color(int[] buf, float[] fbuf, float min,
			float scale, Color[] colormap) {
		return fa2color(buf, fbuf, fbuf.length, min, scale, colormap);
	}

	/**
	 * Reuses buf only if it holds at least fbuf.length ints, and fills at most size entries. The
	 * index is the truncated (v-min)*scale plus one, clamped to numColors, so entry 0 is taken
	 * only when the product truncates below zero. With min 0 and scale 10, v=0.55 gives 5 and then
	 * 6, while v=1 gives 11, which is clamped to 10.
	 */
	public static int[] fa2color(int[] buf, float[] fbuf, int size, float min,
			float scale, Color[] colormap) {
		int numColors = colormap.length - 1;
		if (buf == null || buf.length < fbuf.length) {
			buf = new int[fbuf.length];
		}
		int len = fbuf.length;
				
		for (int i = 0; i < len && i < size; i++) {

			int colorIndex = (int) ((fbuf[i] - min) * scale);

			if (colorIndex < 0) {
				colorIndex = 0;
			} else if (++colorIndex > numColors) {
				colorIndex = numColors;
			}
			
			buf[i] = colormap[colorIndex].getRGB();
		}

		return buf;
	}

	@Override
    public int close() {
		hin.close();
		hout.close();
		return 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append(" - scale0=").append(scale0);
		sb.append(" scale1=").append(scale1);
		sb.append(" xfer=").append(xfer);
		sb.append(" numColors=").append(numColors);
		sb.append(" colormap.length=").append(colormap.length);		
		sb.append(" colormap=").append(colormap);

		return sb.toString();
	}

}
