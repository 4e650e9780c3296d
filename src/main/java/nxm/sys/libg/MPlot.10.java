package nxm.sys.libg;

import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;
import java.util.Arrays;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.Drawable;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Time;
import nxm.sys.lib.Util;
import nxm.sys.libm.Tolerance;

/**
 * Provides plotting capabilities within the MIDAS environment.
 * 
 */
public class MPlot extends MWindow implements MessageHandler, DataTypes,
		Constants, Chainable, ImageObserver, MouseWheelListener {
	
	/** View (coordinate system) definitions. */
	@InternalUseOnly("since 3.3.1")
	public int view = 0;

	private int axis = 0; // display axis options

	private int readout = 0; // source readout options

	private int readoutExt = 0; // extended readout options

	private double readoutExtTime = 0;

	@Deprecated
	public int options = 0;

	/** Text character width in pixels. */
	@InternalUseOnly("since 3.3.1")
	public int tw;

	/** Text height in pixels. */
	@InternalUseOnly("since 3.3.1")
	public int th;

	/**
	 * data plot area
	 */
	public int ix1, ix21, iy1, iy21;

	/**
	 * Plot range variables. (rn refers to the display range)
	 */
	public double rx1, rx2, ry1, ry2, rz1, rz2;

	/**
	 * Outer plot range variables.
	 */
	public double orx1, orx2, ory1, ory2, orz1, orz2;

	/** Graphics context used while drawing the data area. */
	@InternalUseOnly
	public Graphics gc;

	private Color lastColor;

	private LayerGrid layerGrid;

	private Layer baseLayer;

	private GLegend legend;

	private double[] rstk = new double[105];

	private Image images[] = new Image[16];

	private Image dbimage; // double buffering offscreen image


	private Image dbimageBackup; // previous double buffering offscreen image
	private boolean useDBImageBackup = true; // enable/disable use of dbimage backup
	private static boolean neverUseDBImageBackup = false;
	
	/** Established layers. */
	@InternalUseOnly("since 3.5.1")
	public KeyVector layers;

	/** Established ROI features. */
	@InternalUseOnly("since 3.5.1")
	public KeyVector features;

	/** Flag to cancel asynchronous processing. */
	@InternalUseOnly("since 3.5.1")
	public boolean cancel;

	private boolean needRefresh;

	private boolean refreshing;

	/** Flag to hold refresh operations. */
	int holdRefresh = 0;

	/**
	 * flag to clear map on refresh
	 */
	static boolean mapRefreshShouldClear = true;

	/** Previous viewing region. */
	private MBox oarbox = new MBox();

	private boolean useBS;

	private boolean useDB;

	private int refreshMode;

	private String plotInfo;

	/** Flag to post cross hairs postponed due to clipping. */
	private boolean needsDrawCH = false;

	/** Zoom level. */
	private int level, lastLevel;

	private PlotCanvas canvas;

	/** Features */
	Feature elasticFeature = null;

	private boolean elasticFeatureSelected = false;

	private ResizeBox.Handle elasticHandle = ResizeBox.Handle.NONE;

	private LayerDrawable layerDrawable = null;

	private int numVisibleFeatures = 0;

	private double wmsLevel = -1;

	/** Label placement */
	private volatile int pixelsClaimedByLabels[][] = null;

	boolean debugLabelPlacement = false;

	/** Detect zooming without mouse action. */
	private void checkNeedTreatAsZoom() {
		// Only at level 0. Slots 0-6 of rstk take the outer ranges and the view, so a later unzoom
		// can return to them. The level then moves to 1.
		if (level == 0 && viewBoundsLTOuterBounds()) {
			rstk[0] = orx1; /* clear zooming stack */
			rstk[1] = orx2;
			rstk[2] = ory1;
			rstk[3] = ory2;
			rstk[4] = orz1;
			rstk[5] = orz2;
			rstk[6] = view;
			level++;
			lastLevel = level;
		}
	}

	/**
	 * For data which are fully defined for all axes return true if the current
	 * view bounds are less than the outer bounds within the display contract.
	 * 
	 * @return true if axes view expected to be less than display contract
	 */
	private boolean viewBoundsLTOuterBounds() {
		double precision = 0.0001;
		// A positive difference means the view is narrower than the outer range. For example,
		// outer 0..10 and view 2..8 give 4.
		double xDiff = Math.abs(orx2 - orx1) - Math.abs(rx2 - rx1);
		double yDiff = Math.abs(ory2 - ory1) - Math.abs(ry2 - ry1);
		double zDiff = Math.abs(orz2 - orz1) - Math.abs(rz2 - rz1);
		boolean xlimitsSame = Tolerance.equals(xDiff, 0.0);
		boolean ylimitsSame = Tolerance.equals(yDiff, 0.0);
		boolean zlimitsSame = Tolerance.equals(zDiff, 0.0);
		// An axis passes when it is equal within Tolerance or narrower by more than 0.0001. This
		// returns true when every compared axis passes, including when all are equal.
		boolean viewLimitsSmaller = (xlimitsSame || xDiff > precision)
				&& (ylimitsSame || yDiff > precision);
		// view 13 and 3D views also compare the z limits
		if (view == 13 || is3DView()) {
			viewLimitsSmaller &= (zlimitsSame || zDiff > precision);
		}
		return viewLimitsSmaller;
	}

	/**
	 * Returns true if an existing rectangle is bounded by the current dbox
	 */
	private boolean equalsDataBox(Rectangle r) {
		// A null rectangle never matches.
		return (r != null && r.width == ix21 && r.height == iy21 && r.x == ix1 && r.y == iy1);
	}

	/** Deprecated: delegates to paintComponent. */
	@Deprecated
	public synchronized void paint(Graphics g) {
		paintComponent(g);
	}

	private Container findMidasDisplayParent() {
		Container container = panel;
		// Returns null when no ancestor is a MidasDisplay.
		while ((container != null) && !(container instanceof MidasDisplay)) { 
			container = container.getParent();
		}
		return container; // possibly null
	}

	/**
	 * Overrides JComponent.paintComponent(g) <b> Warning: </b> Do not call this
	 * method directly, schedule an update via repaint() instead.
	 */
	@Override
	@ProvisionalUseOnly("Treat this as protected and should only be called by subclass paintComponent methods")
	public synchronized void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		if (rhel10PoppedPlotDebug) {
			System.out.println("\nMPlot.paintComponent beginning after super -------");
		}
		setGraphics(g);
		
		boolean isRealtime = Theme.getOption(8);
		if (isRealtime && dragging > 0)
			rubberbox(g.create(), 1);
		
		Rectangle clip = g.getClipBounds();
		// Only the readout area needs repainting
		if (oarbox.toRectangle().contains(clip)) {
			setAxisReadout(g, plotInfo);
			setExtendedReadout(g);
			readoutExtTime = Time.current();
			return;
		}
		// If the clipped area is not the same as the displayed data box, update the display box window.
		boolean fresh = (!equalsDataBox(clip) || !useDB && dragging > 0);
		// While refresh() draws the backing store, non-fresh paints are skipped so they do not
		// draw over it.
		if (refreshing && !fresh) { // don't interfere
			return; // with refresh
		}
		
		boolean fullSwing = SwingUtilities.isEventDispatchThread() 
				                 && !Theme.getOption(8) && useDB;
		// Only non-fresh paints outside the full-Swing path reuse the mode of the last refresh.
		// Everything else draws in full (mode 0).
		int drawmode = (!fresh && !fullSwing) ? refreshMode : 0;
		
		String clipStr = needRefresh() ? "setClip" : "clipRect";
		if (rhel10PoppedPlotDebug) System.out.println("MPlot.paintComponent drawmode:" + drawmode + " fresh:" + fresh + " -> " + clipStr);
		boolean clear = (drawmode != 2); // Defer clear until below, preserving data for resized axes

		int flags = 1 | (useBS ? 4 : 0);
		if ((options & 0x10) != 0) {
			drawCrossHairs(-1);
		}
		if (fresh) {
			g.setColor(theme.cbg);
			g.fillRect(0, 0, pos.w, pos.h);
			drawAxis(g); // drawAxis sets the axes dimensions

			// Clear the data area only when option bit 8 is set
			if ( (options & 8) == 0) {
				clear = false;
			}
		}
	
		Shape origClip = g.getClip();
		// setClip replaces the clip, which can widen it past what Swing asked for. clipRect only
		// narrows it.
		if (needRefresh()) { 
			g.setClip(ix1, iy1, ix21, iy21); // replace clip with data area
		} else {
			g.clipRect(ix1, iy1, ix21, iy21); // force clip within data area
		}

		Image image = images[level];
		if (useDB && dbimage != null) { 
			image = dbimage;
		}
		
		// Fall back to the previous double buffering image
		if (!neverUseDBImageBackup && useDBImageBackup && image == null && useDB) {
			image = dbimageBackup;
		}
		
		if ((useBS || useDB) && image != null && clip != null) {
			if (rhel10PoppedPlotDebug) System.out.println("MPlot.paintComponent apply backing store clip:" + clip);
			// Copies only the clipped region, at the same coordinates in image and panel.
			g.drawImage(image, clip.x, clip.y, clip.x + clip.width, clip.y + clip.height, clip.x, clip.y,
					clip.x + clip.width, clip.y + clip.height, panel);
		
			// The copied image already holds the data, so clearing would erase it.
			clear = false;
		}
		
		// Axis bit 0x1000000 picks whether the grid is drawn before or after the data. Bit 2
		// enables it.
		if (((axis & 0x1000000) == 0) && ((axis & 2) != 0)) { // not after
			drawAxisGrid(g.create());
		}
		if (!useDB) {
			drawDataArea(g, drawmode, clear, flags);
		}
		if ((options & 0x10) != 0) {
			needsDrawCH = true;
		}
		if (fresh && (legend != null) && (legend.getStatus() != -3)) {
			legend.update();
		}
		if (canvas != null) {
			canvas.paintComponent(g);
		}

		// Draw anything after the axes 
		if (((axis & 0x1000000) != 0) && ((axis & 2) != 0)) {
			Graphics gtemp = g.create();
			drawAxisGrid(gtemp);
			gtemp.setPaintMode();
			gtemp.dispose();
		}

		if (dragging > 0) {
			rubberbox(g.create(), 1);
		}
		// The clip is restored before the readout, which lies outside the data area.
		g.setClip(origClip);
		
		// This runs when the clip covers the whole readout box. Clips lying inside the box already
		// returned early.
		if (((readout & 4) != 0) && clip.contains(oarbox.toRectangle()) && !oarbox.toRectangle().contains(clip)) {
			setAxisReadout(g, plotInfo); // don't erase over what has just been
			setExtendedReadout(g); // drawn in the readout area;
			readoutExtTime = Time.current();
		}
		
		if (rhel10PoppedPlotDebug) System.out.println("MPlot.paintComponent end -------");
	}

	/**
	 * Set the extended readout in the (default) right readout area as necessary
	 * 
	 * @param g
	 *          - graphics context
	 */
	private void setExtendedReadout(Graphics g) {
		if (onAxisExtendedReadout()) {
			String rightAxisinfo = formRightAxisInfo();
			setAxisRightReadout(g, rightAxisinfo);
		}
	}

	private boolean onAxisExtendedReadout() {
		// The right readout is shown when readout bit 4 and readoutExt bit 1 are both set, or when
		// readout bits 8 and 2 are both clear.
		return ((readoutExt & 1) != 0 && (readout & 4) != 0) || ((readout & 8) == 0 && (readout & 2) == 0);
	}

	private String formRightAxisInfo() {
		String rightAxisinfo = "";
		int visiblePoints;

		if ((readoutExt & 2) != 0) { // "#Features"
			rightAxisinfo += "#MP_Features:" + numVisibleFeatures;
		}
		if ((readoutExt & 4) != 0) { // "#Points"
			if (layerDrawable != null) {
				String spacer = "";
				if (!rightAxisinfo.equals("")) {
					spacer += "  ";
				}
				visiblePoints = layerDrawable.getNumVisiblePoints();
				if (visiblePoints >= 0) {
					rightAxisinfo += spacer + "#Points:" + visiblePoints;
				}
			}
		}
		if ((readoutExt & 8) != 0 && wmsLevel >= 0) { // "WMS_Level"
			String spacer = "";
			if (!rightAxisinfo.equals("")) {
				spacer += "  ";
			}
			rightAxisinfo += (spacer + "WMS_level:" + String.format("%1.3e", wmsLevel));
		}

		return rightAxisinfo;
	}

	boolean isDisplayingWMSLevel() {
		return (readoutExt & 8) != 0;
	}

	void setWMSLevel(double wmsLevel) {
		// Once a level has been set, a later 0 is ignored. -1 means unset, and the readout shows a
		// level only when it is >= 0.
		if (wmsLevel == 0 && this.wmsLevel != -1) {
			return;
		}
		this.wmsLevel = wmsLevel;
	}

	/**
	 * Refreshes the display by drawing the plot
	 * 
	 * @param drawmode
	 *          - int.
	 */
	public void refresh(int drawmode) {
		Image image;
		Graphics grt;
		int flags;

		if (!isPanelVisible()) {
			return;
		}
		// A pending needRefresh, for example one set by a selected elastic feature, forces a full
		// redraw.
		if (needRefresh) {
			drawmode = 0; // need full refresh
		}
		// Only drawmode 2 keeps existing content, unless a full map forces a clear. drawmode 1 and
		// 2 are never fresh.
		boolean alwaysClearBecauseMap = (mapRefreshShouldClear && isFullMap());
		boolean clear = (drawmode != 2)
				|| alwaysClearBecauseMap;
		boolean fresh = (drawmode != 1) && clear;
		cancel = false;
		needRefresh = false;
		useBS = ((options & 1) != 0);
		useDB = ((options & 0x2000) != 0);
		image = images[level];
		int w = pos.w;
		int h = pos.h;
		// The images are at least 1x1, even for a panel that is not yet sized.
		if (w < 1)
			w = 1;
		if (h < 1)
			h = 1;
		// The backing store is drawn when it is missing, or incrementally onto the existing image
		// when not clearing.
		if (useBS && (image == null || clear == false)) {
			refreshing = true;
			if (image == null) {
				image = images[level] = panel.createImage(w, h);
			}
			if (image != null) {
				grt = image.getGraphics();
				grt.setClip(ix1, iy1, ix21, iy21);
				flags = 3;
				drawDataArea(grt, drawmode, clear, flags);
			}
			refreshing = false;
		}
		if (useBS) {
			// Later drawing must not clear over the backing store just drawn.
			clear = false; // need to draw underlying plot
		}
		// paintComponent reads this for non-fresh paints.
		refreshMode = drawmode;
		if (useDB) {
			if (dbimage == null) {
				dbimage = panel.createImage(w, h);
			}
			if (dbimage != null) {
				grt = dbimage.getGraphics();
				grt.setClip(ix1, iy1, ix21, iy21);
				if (useBS && image != null) {
					// The double buffer starts from the backing store when there is one.
					grt.drawImage(image, 0, 0, panel);
				}
				flags = 1 | (useBS ? 4 : 0);
				drawDataArea(grt, drawmode, clear, flags);
				
				// Keep the last image as a backup
				dbimageBackup = dbimage;
			}
		}
		// With option 8 the data area is painted synchronously here. On the event thread it is
		// painted immediately. Off that thread, invokeAndWait blocks until the paint is done.
		if (!fresh && !useDB && Theme.getOption(8)) {
			grt = panel.getGraphics();
			if (grt == null) {
				return;
			}
			grt.setClip(ix1, iy1, ix21, iy21);
			if (panel.isVisible() && panel.getParent().isVisible()) {
				paint(grt);
			}
		} else if (!fresh && !useDB && panel instanceof JComponent
				&& EventQueue.isDispatchThread()) {
			((JComponent) panel).paintImmediately(ix1, iy1, ix21, iy21);
		} else if (!fresh && !useDB && panel instanceof JComponent) {
			try {
				EventQueue.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						((JComponent) panel).paintImmediately(ix1, iy1, ix21, iy21);
					}
				});
			} catch (Exception e) {
				Shell.printStackTrace("Error in MPlot.refresh(..)", e);
			}
		} else if (fresh) {
			// A fresh draw repaints the whole panel, axes included. Otherwise only the data area
			// is repainted.
			panel.repaint();
		} else {
			panel.repaint(ix1, iy1, ix21, iy21);
		}
	}

	private synchronized void drawDataArea(Graphics g, int drawmode, boolean clear,
			int flags) {
		// gc is valid only during this call and is reset to null at the end.
		gc = g; // setup context for features
		
		Color currentColor = g.getColor();
		if (clear) {
			if (rhel10PoppedPlotDebug) {
				System.out.println("MPlot.drawDataArea clear ix1:" + ix1 + " iy1:" + iy1 + " ix21:" + ix21 + " iy21:" + iy21);
			}
			gc.setColor((options & 8) != 0 ? Color.black : theme.cbg);
			gc.fillRect(ix1, iy1, ix21, iy21);
		}
		gc.setColor(lastColor); // foreground line color
		
		// Layer 0 is the grid layer, skipped when it has no data.
		int l1 = (layerGrid.ndata > 0) ? 0 : 1; // skip grid layer
		layerGrid.clearNeedRefresh();
		
		cleanPixelsClaimedByLabelsArray();

		// Bit 2 of holdRefresh suppresses the layers, but features are still drawn.
		if ((holdRefresh & 2) == 0) {
			for (int i = l1; i < layers.size(); ++i) {
				doDraw((Layer) layers.get(i), drawmode, flags);
			}
		}
		int tempNumVisibleFeatures = 0;
		// Features are drawn after the layers
		if (debugLabelPlacement) {
			System.out.println("MP x pixels:" + ix21 + " y pixels:" + iy21);
		}
		for (int i = 0; i < features.size(); i++) {
			Feature thisFeature = (Feature) features.get(i);
			doDraw(thisFeature, drawmode, flags);
			if (thisFeature.isVisible()) {
				tempNumVisibleFeatures++;
			}
		}
		if (elasticFeatureSelected && elasticFeature != null) {
			if (elasticFeature.isVisible() && baseLayer != null) {
				ResizeBox.drawSelectedBox(elasticFeature);
				// A selected box on a non-realtime base layer sets needRefresh, so the next
				// refresh is full.
				if (!(baseLayer.realtime)) {
					needRefresh = true;
				}
			} else {
				// An invisible elastic feature, or a missing base layer, drops the selection.
				elasticFeatureSelected = false;
				elasticHandle = ResizeBox.Handle.NONE;
			}
		}
		// Assigned only after the loop, so the readout never shows a partial count.
		numVisibleFeatures = tempNumVisibleFeatures;
		gc = null;
		g.setColor(currentColor);
	}
	
	/** Clean out the pixel claimed array, reusing it when its size matches. */
	private void cleanPixelsClaimedByLabelsArray() {
		// One bit per pixel column, packed 32 to an int per row. For example, ix21 = 100 gives
		// ceil(101 / 32.0) = 4 ints per row. Nothing is allocated when the width or iy21 is zero
		// or less.
		int width = (int) (Math.ceil((ix21 + 1) / 32.0)); //do not create for scalable / zero sized components
		if (width > 0 && iy21 > 0) {
			if (pixelsClaimedByLabels != null && 
					(width == pixelsClaimedByLabels[0].length) &&
					(iy21 == pixelsClaimedByLabels.length)) { // reuse existing allocated
				for (int[] row : pixelsClaimedByLabels) {
					Arrays.fill(row,0);
				}
			} else // need to make a new arrays
				pixelsClaimedByLabels = new int[iy21 + 1][width];
		}
	}
	
	/** Test for free space for this label. */
	private boolean isLabelSpaceAvailable(int row, int firstCol, int firstVal, int numFullCells, int bitsInLast, int lastVal) {
		// The first cell is tested only at the starting row. The loop then tests the full cells
		// and the last cell for th rows going down.
		if ( !withinBounds(row, firstCol) 
				|| (pixelsClaimedByLabels[row][firstCol]&firstVal) != 0) {
			return false;
		}
		for (int i = 0; i < th; i++) {
			int col = firstCol;
			for (int j = 0; j < numFullCells; j++) {
				col += 1;
				if (!withinBounds(row, col) || pixelsClaimedByLabels[row][col] != 0) {
					return false;
				}
			}
			col += 1;
			if (bitsInLast > 0) {
				if ( !withinBounds(row, col) 
						|| (pixelsClaimedByLabels[row][col]&lastVal) != 0) {
					return  false;
				}
			}
			row += 1;	
		}
		return true;
	}
	
	private boolean withinBounds(int row, int col) {
		if (debugLabelPlacement) {
			System.out.println("pixelClaimedByLabels last row:" + (pixelsClaimedByLabels.length-1) + " col:" + 
					(pixelsClaimedByLabels[0].length-1));
			System.out.println("              this        row:" + row + " col:" + col);
		}
		return pixelsClaimedByLabels != null && row <= pixelsClaimedByLabels.length - 1 &&
				col <= pixelsClaimedByLabels[0].length - 1 && row >= 0 && col >= 0;	
	}

	/** Place label within array */
	void placeLabel(int row, int firstCol, int firstVal, int numFullCells, int bitsInLast, int lastVal) {
		for (int i = 0; i < th; i++) {
			pixelsClaimedByLabels[row][firstCol] += firstVal;
			int col = firstCol;
			for (int j = 0; j < numFullCells; j++) {
				col += 1;
				// -1 sets all 32 bits, so the cell counts as fully claimed.
				pixelsClaimedByLabels[row][col] = -1; // Set the entire integer
			}
			col += 1;
			if (bitsInLast > 0) {
				pixelsClaimedByLabels[row][col] += lastVal;
			}
			row += 1;
		}
	}
	/** Examines pixels for label location. If available, place label there.
	 *  @param posx, posy locations of the tex string
	 *  @param labelLength in characters 
	 */
	boolean labelPlacer(int posx, int posy, int labelLength) {
		return labelPlacer(posx, posy, labelLength, false);
	}
	/** Examines pixels for label location. If available, place label there.
	 *  @param posx, posy locations of the tex string
	 *  @param labelLength in characters 
	 *  @param force ignore the free space check
	 */
	boolean labelPlacer(int posx, int posy, int labelLength, boolean force) {
		// Worked example with tw = 6, labelLength = 10 and posx - ix1 = 40. The label spans 60
		// pixels, firstCol = 1 and firstPos = 8, so bitsFilledFirst = 24.
		int visPosX = posx - ix1; // location of the string within visible window
		int visPosY = posy - iy1; // location of the string within visible window
		int firstCol = visPosX/32; // integer area within the array
		int firstPos = visPosX % 32; // bitwise position within integer

		// bits of the label that fall in the first column
		int bitsFilledFirst = 32 - firstPos;  
		int firstVal = Util.getMaskLowerBits(bitsFilledFirst); // value in first Col
		// A short label ends inside the first cell. With 2 chars, bitsLeftOverInFirst = 24 - 12 =
		// 12, and the XOR removes getMaskLowerBits(12) from getMaskLowerBits(24).
		int bitsLeftOverInFirst = bitsFilledFirst - labelLength * tw;
		if (bitsLeftOverInFirst > 0) {
			firstVal ^= Util.getMaskLowerBits(bitsLeftOverInFirst);
		}
		// In the 10-char example, remainingPix = 60 - 24 = 36, so numFullCells = 1 and bitsInLast
		// = 4. A label that fits in the first cell gives 0 for all three.
		int remainingPix = Math.max(labelLength * tw - bitsFilledFirst, 0); // number of bits in later columns
		int numFullCells = remainingPix / 32; // number of full columns
		int bitsInLast = remainingPix % 32; // bit value in last column
		int lastVal = Util.getMaskUpperBits(bitsInLast); // bit mask for last column
		
		int row = visPosY;
		
		if (debugLabelPlacement) {
			System.out.println("Array rows:" + pixelsClaimedByLabels.length +  " array col:" + pixelsClaimedByLabels[0].length);
			System.out.println("row:" + row + " firstCol:" + firstCol + " labelLength:" + labelLength);
		}

		// placeLabel has no bounds checks. An index outside the array built at the last
		// drawDataArea lands in the catch, and the label is then reported as not placed.
		try {
			boolean spaceIsFree = force || isLabelSpaceAvailable(row, firstCol, firstVal, numFullCells,bitsInLast, lastVal);
			if (!spaceIsFree) { //Do not draw the label
				return false;
			}
			//continues here and places the label
			placeLabel(row, firstCol, firstVal, numFullCells, bitsInLast, lastVal);	
		
		} catch(ArrayIndexOutOfBoundsException e) {
			if (debugLabelPlacement) {
				Shell.getMidasContext().info("NXM TODO: address screen resizing issue with pixelsClaimedByLabels :" + e);
			}
			return false;
		}
		return true;
	}
	

/** Draw dots in free space next to the location of the label to show that the label 
 * overlaps another one. 
 */
	void markLabelOverlap(Graphics gc, int x, int initY) {
			
		int visPosX = x - ix1; // location of the string within visible window
		int row = initY - iy1; // location of the string within visible window
		int firstCol = visPosX/32; // integer area within the array
		int firstPos = visPosX%32; // bitwise position within integer

		// logic to account for the label string overlap
		int maskFirst = Util.getMaskUpperBits(32-firstPos);
		try {
			int firstCell = pixelsClaimedByLabels[row][firstCol];
			int checkFullVal = maskFirst | firstCell;
			int nDotNeeded = 3; // number of dots to draw
			/* First look at the remainder of the block until the end of the word is encountered */
			if (checkFullVal != -1) {
				nDotNeeded = placeDots(gc, row, firstCol, firstPos, nDotNeeded);
			}


			if (nDotNeeded > 0) {
				// The search is limited to 6 further 32-bit blocks. 
				for (int col = firstCol+1; col < (firstCol + 7); col++) {
					if (nDotNeeded <= 0 || !withinBounds(row,col)) {
						break;
					}
					int cellVal = pixelsClaimedByLabels[row][col];
					if (cellVal != -1) {
						nDotNeeded = placeDots(gc, row, col, 0, nDotNeeded);	
					}
				}
			}

		} catch (ArrayIndexOutOfBoundsException e) { //Do not draw the label
			if (debugLabelPlacement) {
				Shell.getMidasContext().info("NXM TODO: address screen resizing issue with pixelsClaimedByLabels :" + e);
			}
		}				
	}
	
	/** Draw '.' inside open space within a word. */
	private int placeDots(Graphics gc, int row, int col, int firstPos, int nDotNeeded) {
		int cellVal = pixelsClaimedByLabels[row][col];
		int twBits = Util.getMaskLowerBits(tw);
		int pos = 32-firstPos;
		// pos counts the bits left in the cell. A dot is placed only where a whole tw-wide run of
		// bits is unclaimed, and those bits are then claimed so later dots skip them.
		while (pos > tw && nDotNeeded > 0) {
			int bitMask = twBits<<(pos-tw);
			if ((bitMask&cellVal) == 0) {
				gc.drawString(".", col*32 + (32 - pos) + ix1, row+iy1);
				nDotNeeded--;
				int bitsFilledFirst = pos;
				int thisVal = Util.getMaskLowerBits(bitsFilledFirst);
				int bitsLeftOverInFirst = bitsFilledFirst - tw;
				if (bitsLeftOverInFirst > 0) {
					thisVal ^= Util.getMaskLowerBits(bitsLeftOverInFirst);
				}
				pixelsClaimedByLabels[row][col] |= thisVal;
				pos -=tw;
			} else {
				// check to see the remaining pixels
				pos--;
			}
		}
		// Returns the dots still to be placed, so the caller can continue in the next column.
		return nDotNeeded;
	}

	/** Draws the given drawable with the given draw mode. */
	public synchronized void drawOverlay(int drawmode, Drawable dc) {
		dc.draw(drawmode);
	}

	/**
	 * Draws the axis grid
	 * 
	 * @param g
	 *          Graphics
	 */
	private void drawAxisGrid(Graphics g) {
		int gridAxis = 3;
		drawAxis(g, gridAxis);
	}
}
