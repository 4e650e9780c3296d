package nxm.sys.libg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.awt.MouseInfo;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.Drawable;
import nxm.sys.inc.IDable;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Convert;
import nxm.sys.lib.GeodeticUtil;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.MFormat;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Time;
import nxm.sys.lib.Transform;
import nxm.sys.lib.TuneAdjust;

public class MPlot extends MWindow implements MessageHandler, DataTypes,
		Constants, Chainable, ImageObserver, MouseWheelListener {

	@InternalUseOnly("since 3.3.1")
	public int view = 0;
	private int axis = 0;
	@InternalUseOnly("since 3.3.1")
	public int mode = 0; // plot mode
	private int readout = 0;
	private double readoutExtTime = 0;
	@Deprecated
	public int options = 0;
	@InternalUseOnly("since 3.3.1")
	public int tw;
	private int ta;
	public int ix1, ix2, iy1, iy2;
	public double rx1, rx2, ry1, ry2;
	private double time; // current time
	@InternalUseOnly
	public Graphics gc;
	public volatile int popupCount = 0;
	private DecimalFormat nf = new DecimalFormat("###0.###");
	private int xMult = 0;
	private int yMult = 0;
	private int precision = 3;
	private Position mp = new Position();
	private Position mt = new Position();
	private Position mm;
	private double xOff = 0;
	private double yOff = 0;
	private int crossX, crossY;
	private Color lastColor;
	private Layer baseLayer;
	private String userCursor = null;
	private boolean showDeltas;
	@InternalUseOnly("since 3.5.1")
	public KeyVector layers;
	@InternalUseOnly("since 3.5.1")
	public KeyVector features;
	private boolean needRefresh;
	int holdRefresh = 0;

	private int xUnitsID = 0;
	private int yUnitsID = 0;

	private MBox oarbox = new MBox();

	private String plotInfo;
	private boolean drawnCH = false;
	private boolean needsDrawCH = false;
	@Deprecated
	public int dRangeUnits = 1;
	private PlotCanvas canvas;
	static int LONGITUDE_DEFAULT_MAX = 180;
	public static int LONGITUDE_RANGE = 360;

	/**
	 * Crosshairs are drawn in XOR mode, so drawing the same lines twice erases them and drawnCH
	 * records whether they are on screen now. A mode below zero only erases, a mode above zero
	 * only draws, and zero erases the old lines and draws new ones at the current pointer.
	 */
	public void drawCrossHairs(int mode) {
		/*
		 * While a popup is up, leave the crosshairs where they are if the pointer is over one of the
		 * GWidgets that overlap this component.
		 */
		List<Component> gwidgets = new ArrayList<Component>();
		for (Component comp : panel.getParent().getComponents()) {
			if (comp instanceof MJPanel && ((MJPanel) comp).MW instanceof GWidget) {
				if (comp.getBounds().intersects(panel.getBounds()) && comp.isShowing()) {
					gwidgets.add(comp);
				}
			}
		}

		// While any popup is up, the crosshairs stay as they are when the pointer is over an
		// overlapping GWidget. Only one that contains the pointer makes this method return early.
		if (popupCount > 0) {
			for (Component comp : gwidgets) {
				try {
					if (MouseInfo.getPointerInfo().getLocation().x < comp.getLocationOnScreen().x
							|| MouseInfo.getPointerInfo().getLocation().x > comp.getLocationOnScreen().x + comp.getWidth()
							|| MouseInfo.getPointerInfo().getLocation().y < comp.getLocationOnScreen().y
							|| MouseInfo.getPointerInfo().getLocation().y > comp.getLocationOnScreen().y + comp.getHeight()) {
						continue;
					} else {
						return;
					}
				} catch (IllegalComponentStateException e) {
					// getLocationOnScreen throws when the component is not showing on screen, so
					// such a widget is skipped and does not block drawing.
					continue;
				}
			} // end loop over overlapping gwidgets
		} // end must have popups check

		Graphics _g = panel.getGraphics();
		_g.setXORMode(crossHairsColor);
		if (drawnCH && mode <= 0) {
			if (crossX > ix1 && crossX < ix2 && crossY > iy1 && crossY < iy2) {
				_g.drawLine(ix1, crossY, ix2 - 1, crossY);
				_g.drawLine(crossX, iy1, crossX, iy2 - 1);
				drawnCH = false;
			}
		}
		// The position is taken only while nothing is drawn, so an erase always XORs over the
		// exact lines drawn before.
		if (!drawnCH) {
			crossX = px;
			crossY = py;
		}
		if (!drawnCH && mode >= 0) {
			// Lines are drawn only when the point lies strictly inside the plot area. Otherwise
			// drawnCH stays false and the next erase does nothing.
			if (crossX > ix1 && crossX < ix2 && crossY > iy1 && crossY < iy2) {
				_g.drawLine(ix1, crossY, ix2 - 1, crossY);
				_g.drawLine(crossX, iy1, crossX, iy2 - 1);
				drawnCH = true;
				needsDrawCH = false;
			}
		}
		_g.setPaintMode();
		_g.dispose();
		// The XOR lines are painted straight onto the panel and can cover the overlapping widgets,
		// so those widgets are repainted last.
		for (Component comp : gwidgets) {
			comp.repaint();
		}
	}

	/**
	 * 
	 * @param col
	 *            "name" of color using as was used by MColor class.
	 */

	public void setCrossHairsColor(String col) {
		setCrossHairsColor(MColor.getColor(col));
	}

	public void setCrossHairsColor(Color c) {
		crossHairsColor = c;
	}

	public boolean needCrossHairRefresh() {
		return needsDrawCH;
	}

	public void updateCursor() {
		if ((options & 0x10) != 0) {
			drawCrossHairs(0);
		}
	}

	@Override
	public void setCursor(String cursor) {
		setCursor(cursor, true);
	}

	/**
	 * Sets "user" cursor if sticky else sets this as temporary cursor.
	 */
	public void setCursor(String cursor, boolean sticky) {
		// Only a sticky cursor is remembered as the user cursor. A temporary one is shown without
		// replacing it.
		if (sticky) {
			userCursor = cursor;
		}
		super.setCursor(cursor);
	}

	/** Gets current "user" set cursor */
	public String getUserCursor() {
		return userCursor;
	}

	public void setColor(Color color) {
		// With no graphics context set, the call does nothing and lastColor keeps its old value.
		if (gc == null) {
			return;
		}
		gc.setColor(color);
		lastColor = color;
	}

	@Override
	public boolean isPanelVisible() {
		// A panel with zero width or height counts as hidden, so needRefresh() reports false for
		// it.
		return super.isPanelVisible() && panel.getHeight() >= 1 && panel.getWidth() >= 1;
	}

	/**
	 * determine if refresh is needed for the layers and/or features
	 * 
	 * @return boolean true if needed
	 */
	public boolean needRefresh() {
		return isPanelVisible() && (needRefresh || needLayerRefresh() || needFeatureRefresh());
	}

	/** @return true if layers need to be updated */
	public boolean needLayerRefresh() {
		// Bit 2 of holdRefresh holds back layer refreshes and bit 1 holds back feature refreshes.
		if ((holdRefresh & 2) != 0) {
			return false;
		}
		return needRefresh(layers);
	}

	/** @return true if features need to be updated */
	public boolean needFeatureRefresh() {
		if ((holdRefresh & 1) != 0) {
			return false;
		}
		return needRefresh(features);
	}

	/**
	 * This starts from the plot-wide flag, so it is true whenever needRefresh is set. The loop
	 * does not stop at the first hit, so every drawable that asks for a reset through enable bit 4
	 * gets reset(-1), which can run more than once.
	 */
	private boolean needRefresh(KeyVector kv) {
		boolean nr = needRefresh;
		Drawable d;

		for (int i = 0; i < kv.size(); i++) {
			d = (Drawable) kv.get(i);
			if (d != null && d.getNeedRefresh()) {
				// the drawable may request a plot reset
				if ((d.getEnable() & 4) != 0) {
					reset(-1);
				}
				nr = true;
			}
		}
		return nr;
	}

	public void addCanvas() {
		if (canvas == null) {
			canvas = new PlotCanvas(this);
		}
	}

	public void removeCanvas() {
		canvas = null;
	}

	public PlotCanvas getCanvas() {
		return canvas;
	}

	@Override
	@Deprecated
	public void clear() {
		clear(g);
	}

	@Override
	public void clear(Graphics g) {
		if (g != null) {
			g.clearRect(0, 0, pos.w, pos.h);
		}
	}

	public void clearData() {
		for (int i = 0; i < layers.size(); i++) {
			((Layer) layers.get(i)).clear();
		}
		refresh(0);
	}

	public void setShowDeltas(boolean val) {
		showDeltas = val;
	}

	public boolean isShowDeltas() {
		return showDeltas;
	}

	public boolean getShowDeltas() {
		return isShowDeltas();
	}

	@ProvisionalUseOnly("minimally tested")
	public void setXOff(double xoff) {
		// The panel is repainted only when the offset actually changes.
		boolean redraw = xoff != xOff;
		this.xOff = xoff;
		if (redraw) {
			panel.repaint();
		}
	}

	@ProvisionalUseOnly("not tested")
	public void setYOff(double yoff) {
		this.yOff = yoff;
	}

	public String formatReadout(int mode) {
		String xUnits = "";
		String yUnits = "";
		if ((readout & 0x1000000) != 0) {
			xUnits = this.getXUnitsString();
			yUnits = this.getYUnitsString();
		}

		String plotName = "Plot ";
		String layerInfo = "";
		String _plotInfo = "";
		Position mb = mt;

		if (((readout & 1) != 0) && (mode != 0 || pactive)) {
			if (mh instanceof IDable) {
				plotName = plotName + ((IDable) mh).getID() + " ";
			}
			// With an active box mode other than 9, deltas are taken from the box corner.
			// Otherwise they are taken from the marked position mm, if one is set.
			boolean deltas = (mode != 0 && mode != 9);
			if (deltas) {
				getPosition(box.x, box.y, mb);
			} else if (mm != null) {
				mb = mm;
				deltas = true;
			}
			// These become the units codes for formNumber. -1 gives degrees-minutes-seconds; -2,
			// -6 and -7 give nmi, km and m. A dRangeUnits outside 1..3 gives a plain number.
			int dms = ((readout & 0x800000) != 0) ? -1 : 0;
			int rng = 0;
			if (dRangeUnits == 3) {
				rng = -2;
			} else if (dRangeUnits == 2) {
				rng = -6;
			} else if (dRangeUnits == 1) {
				rng = -7;
			}
			int xfmt = useDateString(xUnitsID, mp.x + xOff) ? -3 : xUnitsID; // use date string
			int yfmt = useDateString(yUnitsID, mp.y + yOff) ? -3 : yUnitsID;
			int dfmt = 0;
			setShowDeltas((readout & 0x20000000) != 0);
			if (this.isMapView()) {
				double normalizedLon = mp.lon;
				// With extended range, longitudes past 180 are shown shifted into the usual range,
				// for example 190 is shown as -170.
				if (view == 14 && hasExtendedRange() && mp.lon > LONGITUDE_DEFAULT_MAX) {
					normalizedLon = mp.lon - LONGITUDE_RANGE;
				}
				if ((readout & 0x100) != 0) {
					_plotInfo += " Lat=" + formNumber(mp.lat, 0, dms);
				}
				if ((readout & 0x10) != 0) {
					_plotInfo += " Lon=" + formNumber(normalizedLon, 0, dms);
				}
				if ((readout & 0x10000) != 0) {
					_plotInfo += " t=" + formTime(time);
				}
				if (deltas) {
					if ((readout & 0x200) != 0) {
						_plotInfo += " dLat=" + formNumber(mp.lat - mb.lat, 0, dms);
					}
					if ((readout & 0x20) != 0) {
						_plotInfo += " dLon=" + formNumber(mp.lon - mb.lon, 0, dms);
					}
					if ((readout & 0x100000) != 0) {
						double r = Transform.greatArc(mp, mb);
						int rexp = this.getTicExp(r, r);
						_plotInfo += " dRange=" + formNumber(r, rexp, rng);
					}

					if ((readout & 0x10000000) != 0) {
						double azimuth = GeodeticUtil.computeCourse(mb, mp);
						int azExp = this.getTicExp(azimuth, azimuth);
						_plotInfo += " Azi=" + formNumber(azimuth, azExp, -1);
					}
				}
			} else if ((readout & 0x400000) != 0) {
				if ((readout & 0x10) != 0) {
					_plotInfo += " ix=" + getXIndex(mp.x);
				}
				if ((readout & 0x100) != 0) {
					_plotInfo += " iy=" + getYIndex(mp.y);
				}
				if (deltas) {
					if ((readout & 0x20) != 0) {
						_plotInfo += " idx=" + (getXIndex(mp.x) - getXIndex(mb.x));
					}
					if ((readout & 0x200) != 0) {
						_plotInfo += " idy=" + (getYIndex(mp.y) - getYIndex(mb.y));
					}
				}
			} else if (view != 15) {
				int xexp = this.getTicExp(rx1 + xOff, rx2 + xOff);
				int yexp = this.getTicExp(ry1 + yOff, ry2 + yOff);
				String xName = "x";
				if (baseLayer instanceof Layer2D) {
					TuneAdjust tuneAdjustments = ((Layer2D) baseLayer).getTuneAdjustments();
					if (tuneAdjustments != null) {
						Double rf = tuneAdjustments.getRF(mp.y, mp.x);
						if (rf != null) {
							_plotInfo += " rf=" + formNumber(rf.doubleValue(), xexp, xfmt, xMult) + " " + xUnits;
							xName = "if";
						}
					}
				}
				if ((readout & 0x10) != 0) {
					_plotInfo += " " + xName + "=" + formNumber(mp.x + xOff, xexp, xfmt, xMult) + " " + xUnits;
				}
				if ((readout & 0x100) != 0) {
					_plotInfo += " y=" + formNumber(mp.y + yOff, yexp, yfmt, yMult) + " " + yUnits;
				}
				if ((readout & 0x10000) != 0) {
					_plotInfo += " t=" + formTime(mp.t);
				}
				if ((readout & 0x80) != 0) {
					_plotInfo += " ix=" + getXIndex(mp.x);
				}
				if ((readout & 0x800) != 0) {
					_plotInfo += " iy=" + getYIndex(mp.y);
				}
				if (this.mode == 6) {
					if ((readout & 0x100000) != 0) {
						double rp = Math.sqrt(mp.x * mp.x + mp.y * mp.y);
						double rb = Math.sqrt(mb.x * mb.x + mb.y * mb.y);
						_plotInfo += " r=" + formNumber(rp, xexp, xfmt, xMult) + " " + xUnits;
						if (deltas) {
							_plotInfo += " dr=" + formNumber(rp - rb, xexp, xfmt, xMult) + " " + xUnits;
						}
					}
				}
				if (deltas) {
					// Exponents are taken again from the difference, so a small delta is not
					// printed with the exponent of the full axis range.
					xexp = this.getTicExp(mp.x - mb.x, mb.x - mp.x);
					yexp = this.getTicExp(mp.y - mb.y, mb.y - mp.y);
					if ((readout & 0x20) != 0) {
						_plotInfo += " dx=" + formNumber(mp.x - mb.x, xexp, xfmt, xMult) + " " + xUnits;
					}
					if ((readout & 0x200) != 0) {
						_plotInfo += " dy=" + formNumber(mp.y - mb.y, yexp, yfmt, yMult) + " " + yUnits;
					}
					if ((readout & 0x400) != 0) {
						double slope = (mp.y - mb.y) / (mp.x - mb.x);
						_plotInfo += " dy/dx=" + formNumber(slope, yexp, dfmt, yMult) + " " + yUnits;
					}
					if ((readout & 0x20000) != 0) {
						_plotInfo += " dt=" + formTime(mp.t - mb.t);
					}
					if ((readout & 0x2000) != 0) {
						_plotInfo += " dz=" + formNumber(mp.z - mb.z, 0, dfmt);
					}
				}
			}

			if ((readout & 0x2000000) != 0 && !deltas) {
				_plotInfo += " View=" + getView();
			}

			for (int i = 0; i < layers.size(); i++) {
				String tmpx = ((Layer) layers.get(i)).getReadOut(mp);
				if (tmpx != null) {
					layerInfo += " / " + tmpx;
				}
			}

			if (_plotInfo.length() > 0) {
				// Every field is added with a leading space, so the first space is dropped before
				// the fields are wrapped in parentheses.
				_plotInfo = _plotInfo.substring(1); // remove space
				_plotInfo = "(" + _plotInfo + ")" + layerInfo;
			} else {
				_plotInfo = layerInfo;
			}
			String readoutString = plotName + _plotInfo;
			// Mode -9 still sets plotInfo, but to null, and returns null.
			if (mode == -9) {
				_plotInfo = null;
				readoutString = null;
			}
			if ((readout & 8) != 0) {
				setAltTitle(readoutString + "   " + formRightAxisInfo());
			}
			if ((readout & 2) != 0) {
				setStatusBar(readoutString + "   " + formRightAxisInfo());
			}
			if ((readout & 4) != 0) {
				refresh(oarbox);
			}

			plotInfo = _plotInfo;
			return readoutString;
		} else {
			plotInfo = "";
			return "";
		}
	}

	public void updateReadoutExtIfStale() {
		// The on-axis box is redrawn once readoutExtTime is more than 0.1 behind Time.current().
		if (onAxisExtendedReadout() && (Time.current() - readoutExtTime) > .1) {
			refresh(oarbox);
		}
	}

	private String formTime(double t) {
		// A zero time prints as "0" and is never passed to the date formatter.
		if (t == 0) {
			return "0";
		}
		return formTime(t, 1, precision);
	}

	private long getXIndex(double x) {
		Layer lay = this.getBaseLayer();
		if (lay == null) {
			return 0;
		}
		if (lay.isPaged) {
			double delta = lay.pf.getXDelta();
			if (delta == 0) {
				delta = 1;
			}
			// Rounds to the nearest sample by adding 0.5 and truncating, for example start 0,
			// delta 0.5, x 1.2 gives 2.9, so index 2. Truncation goes toward zero, so x -1.2 gives
			// -1.9, so index -1. A zero delta is treated as 1.
			return (long) ((x - lay.pf.getXStart()) / delta + 0.5);
		} else {
			double delta = lay.xdelta;
			if (delta == 0) {
				delta = 1;
			}
			return (long) ((x - lay.xstart) / delta + 0.5);
		}
	}

	private long getYIndex(double y) {
		Layer lay = this.getBaseLayer();
		if (lay == null) {
			return 0;
		}
		double delta = lay.ydelta;
		if (delta == 0) {
			delta = 1;
		}
		return (long) ((y - lay.ystart) / delta + 0.5);
	}

	public String formNumber(double t, int texp, int units) {
		return formNumber(t, texp, units, 0);
	}

	public String formNumber(double t, int texp, int units, int mult) {
		if (units == -1) {
			return Convert.deg2dms(t, "00.00");
		}

		// Time-style units are used only for magnitudes above 100. Smaller values print as plain
		// numbers with units 1.
		if (units == -3) {
			if (Math.abs(t) > 100) {
				return formTime(t, 1, precision);
			}
			units = 1;
		}

		if (units == -4) {
			if (Math.abs(t) > 100) {
				return formTime(t, 8, -1);
			}
			units = 1;
		}

		if (units == -5) {
			if (Math.abs(t) > 100) {
				return formTime(t, 9, -1);
			}
			units = 1;
		}

		if (units == -2) {
			// Scales metres into nautical miles (1/1852) to go with the "nmi" suffix.
			t *= .5399568034557236E-3;
			texp = 0;
		}

		if (units == -6) {
			t /= 1000.0;
			texp = 0;
		}

		String tmp;
		// With this readout bit set, the value is scaled by 10^-texp and the exponent texp-mult is
		// appended, for example t=12345, texp=3, mult=0 gives "12.345E3". nf keeps at most three
		// decimals.
		if ((readout & 0x8000000) == 134217728) {
			double tmul =Math.pow(10.0, -texp);
			tmp = nf.format(t * tmul);
			if (texp - mult != 0) {
				tmp += "E" + (texp - mult);
			}
		} else {
			double tmul =Math.pow(10.0, -mult);
			tmp = nf.format(t * tmul);
		}


		if (units != 0) {
			if (units == -6) {
				tmp += "km";
			} else if (units == -7) {
				tmp += "m";
			} else if (units == -2) {
				tmp += "nmi";
			}
		}
		return tmp;
	}

	private String formTime(double t, int defaultFormat, int dp) {
		MFormat mformat = getDateFormat(true, defaultFormat, dp);

		// The sign is removed before formatting and put back afterwards, so the formatter only
		// sees non-negative times.
		boolean neg = t < 0;

		String tmpstr;
		if (neg) {
			t = -t;
		}

		try {
			Time timeObj = new Time(t);
			StringBuffer sb = mformat.format(timeObj, new StringBuffer(), null);
			tmpstr = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Shell.warning("MPlot.formTime: error formatting time.  Using default." + e.getMessage());
			tmpstr = Time.format(t, defaultFormat, dp);
		}
		// Drops the 10-character all-zero leading field, and then cuts the text from the first
		// ".000", for example "12:30:05.000" becomes "12:30:05".
		if (tmpstr.startsWith("00:00:00::")) {
			tmpstr = tmpstr.substring(10);
		}
		int ip = tmpstr.indexOf(".000");
		if (ip > 0) {
			tmpstr = tmpstr.substring(0, ip);
		}
		if (neg) {
			tmpstr = "-" + tmpstr;
		}
		return tmpstr;
	}

	private void setAxisReadout(Graphics g, String plotInfo) {
		g.setColor(theme.cbg);
		g.fillRect(oarbox.x, oarbox.y, oarbox.w, oarbox.h);
		g.setColor(theme.cfg);
		if (plotInfo == null) {
			return;
		}
		g.drawString(plotInfo, tw, oarbox.y + oarbox.h - ta / 3);
	}

	private void setAxisRightReadout(Graphics g, String rightAxisInfo) {
		g.setColor(theme.cbg);
		g.setColor(theme.cfg);
		int plotInfoLen = plotInfo == null ? 0 : plotInfo.length();
		// Text width is estimated as characters times tw. If the right-aligned text would overlap
		// the left readout, it is moved to start one character after it.
		int readoutEnd = oarbox.x + plotInfoLen * tw;
		int xLoc = oarbox.w - tw * rightAxisInfo.length();
		if (xLoc < readoutEnd) {
			xLoc = readoutEnd + tw;
		}
		g.drawString(rightAxisInfo, xLoc, oarbox.y + oarbox.h - ta / 3);
	}

	@Deprecated
	public void drawAxis() {
		drawAxis(g, axis);
	}

	public void drawAxis(Graphics g) {
		drawAxis(g, axis);
	}

} // end of class
