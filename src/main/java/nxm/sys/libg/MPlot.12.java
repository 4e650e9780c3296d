package nxm.sys.libg;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;
import java.text.DecimalFormat;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Format;

public class MPlot extends MWindow implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver, MouseWheelListener {

    // View state
    @InternalUseOnly("since 3.3.1")
    public int view = 0;
    @InternalUseOnly("since 3.3.1")
    public int mode = 0;
    private int readout = 0;

    @InternalUseOnly("since 3.3.1")
    public int tw;
    @InternalUseOnly("since 3.3.1")
    public int th;
    private int ta;

    // Plot area in pixels
    public int ix1;
    public int ix2;
    public int iy1;
    public int iy2;

    // Number of tick divisions
    private int ndx;
    private int ndy;

    // Visible data range
    public double rx1;
    public double rx2;
    public double ry1;
    public double ry2;

    // Scaling
    public double mxx, myy;
    public double orx2;

    private Format xnf = new Format("###0.###");
    private Format ynf = new Format("###0.###");

    private int xMult = 0;
    private int yMult = 0;
    private double xOff = 0;

    // Scroll bar
    private int scroll;
    private int isx, isxd, isxy;
    private int isy, isyd, isyx;
    private boolean isLowHScroll = false;
    private boolean isHighHScroll = false;
    private boolean isLowVScroll = false;
    private boolean isHighVScroll = false;

    @InternalUseOnly("since 3.5.1")
    public boolean xvy;
    @InternalUseOnly("since 3.5.1")
    public boolean is2D;

    private String customXAxisLabel = null;
    private String customYAxisLabel = null;

    static int LONGITUDE_DEFAULT_MAX = 180;
    public static int LONGITUDE_RANGE = 360;

    boolean axisAlign = false;

    /**
     * Draws borders, ticks, grid, labels, scroll bars and units labels as selected by the bits of
     * axis. It always returns 0. Nothing is drawn unless bit 1 is set.
     */
    private int drawAxis(Graphics g, int axis) {

        if (g == null) {
            return 0;
        }
        if ((axis & 1) == 0) {
            return 0;
        }

        int ticSize = 3;
        int lblMarg = 5;

        int ixl = ix1 - 4;
        int ixr = ix2 + 2;
        int iyt = iy1 - 4;
        int iyb = iy2 + 2;

        // In mode 6 both axes use the y units.
        boolean rotated = mode == 6;

        int hUnits = rotated ? getYUnits() : xvy ? getYUnits() : getXUnits();
        int vUnits = rotated ? getYUnits() : xvy ? getXUnits() : getYUnits();

        String hDateTxt = "";
        String vDateTxt = "";
        Graphics gfx = g;
        Color gridc = new Color(0x505050);
        gfx.setColor(theme.cfg);

        /*
         *
         * Draw the axes.
         *
         */
        if ((axis & 0x10) != 0) {
            gfx.drawLine(ixl, iyt, ixl, iyb);
        }

        if ((axis & 0x100) != 0) {
            gfx.drawLine(ixr, iyt, ixr, iyb);
        }

        if ((axis & 0x1000) != 0) {
            gfx.drawLine(ixl, iyt, ixr, iyt);
        }

        if ((axis & 0x10000) != 0) {
            gfx.drawLine(ixl, iyb, ixr, iyb);
        }

        // With view 0 only the border lines are drawn.
        if (view == 0) {
            return 0;
        }

        Layer timecodeLayer = (axis & 0x8000000) != 0 ? getBaseLayer() : null;

        // Grid-aligned views format steps near 7.5 with an extra decimal place, instead of steps
        // near 2.5.
        boolean alignWithGrid = view == 14 || axisAlign && view == 11;
        double adjFormat = !alignWithGrid ? 2.5 : 7.5;
        /*
         *
         * Horizontal (x) axes ticks and labeling.
         *
         */
        if ((axis & 0x66002) != 0) {
            double dtic;
            double tic1, tic2;
            int texp;
            boolean reversed;

            if (xvy) {
                dtic = getTicDelta(ry1, ry2, ndy);
                tic1 = getTicStart(ry1, ry2, dtic);
                texp = getTicExp(ry1, ry2);
                tic2 = ry2;
                reversed = myy < 0;
            } else if (alignWithGrid) {
                dtic = getTicDelta(rx1, rx2, ndx);
                // This snaps the step to a multiple of 15, or to 15 divided by a whole number, so
                // ticks land on the grid. For example, 40 becomes 30 and 4 becomes 15/4 = 3.75.
                dtic = (dtic >= 15) ? Math.floor(dtic / 15) * 15 : 15 / Math.ceil(15 / dtic);
                // The 0.01 tolerance keeps a tick at a left edge sitting just above a multiple.
                // For example, rx1 = 30.005 with a step of 15 still starts at 30.
                tic1 = Math.ceil((rx1 - 0.01) / dtic) * dtic;

                tic2 = rx2 / dtic * dtic;

                texp = getTicExp(rx1 + xOff, rx2 + xOff);
                reversed = mxx < 0;
            } else {
                dtic = getTicDelta(rx1, rx2, ndx);
                // The start is found in offset coordinates and shifted back, so the printed values
                // (tic + xOff) fall on round numbers.
                tic1 = getTicStart(rx1 + xOff, rx2 + xOff, dtic) - xOff;
                texp = getTicExp(rx1 + xOff, rx2 + xOff);
                tic2 = rx2;
                reversed = mxx < 0;
            }
            double time0 = 0;

            if (timecodeLayer != null && timecodeLayer.getXUnits() == 1) {
                PlotFile pf = timecodeLayer.getFile();
                // Time values are shifted by the file's first time relative to its start, so date
                // labels show absolute time.
                time0 = pf.getTimeAt(0) - pf.getStart();
            }
            // Date formatting is chosen from the value at the far end of the axis.
            boolean hDateStr = useDateString(hUnits, tic2 + time0);

            int tsl;
            int x, x1, x2;
            int lastLeft = ixl;
            int lastRight = ixr;
            int myexp;

            // Readout bit 0x8000000 turns on the exponent display. Labels are then scaled by
            // 10^-texp and the exponent is printed separately.
            if ((readout & 0x8000000) == 0x8000000) {
                myexp = texp - xMult;
            } else {
                myexp = 0;
            }

            double tmul = Math.pow(10, -xMult);
            if (myexp != 0) {
                tmul = Math.pow(10, -texp);
            }

            // The pattern gains one decimal place for each factor of 10 the scaled step is below
            // 1. A step near adjFormat (2.5 or 7.5) also gets one. For example, a step of 0.05
            // gives "#0.##" and a step of 2.5 gives "#0.#".
            double dtmp = tmul * dtic;
            String tmpstr = dtmp < 1 || Math.abs(dtmp - adjFormat) < 0.1 ? "#0." : "#0";
            for (dtmp = tmul * dtic; dtmp < 1 || Math.abs(dtmp - adjFormat) < 0.1; dtmp *= 10) {
                tmpstr = tmpstr + "#";
            }

            DecimalFormat hticnf = new DecimalFormat(tmpstr);

            // A zero step, or one too small to change tic, would make the loop below never end, so
            // no ticks are drawn.
            if ((dtic != 0) && (tic1 + dtic != tic1)) {
                // in Lon grid option, longitude labels past the default maximum also show their wrapped value
                boolean isLatLonContinuousView = (view == 14);

                if (rhel10PoppedPlotDebug && ((axis & 0x40000) != 0)) {
                    System.out.println("MPlot.drawAxis y:" + (iyb + ta + 5) + " iyb:" + iyb + " ta:" + ta + " lblMarg:" + lblMarg);

                }

                for (double tic = tic1; tic <= tic2 + 0; tic += dtic) {
                    // With xvy the horizontal axis shows y data, so pixels come from getiy.
                    x = xvy ? getiy(tic) : getix(tic);

                    if ((axis & 0x2000) != 0) {
                        gfx.drawLine(x, iyt, x, iyt - ticSize);
                    }

                    if ((axis & 0x20000) != 0) {
                        gfx.drawLine(x, iyb, x, iyb + ticSize);
                    }

                    if ((axis & 2) != 0) {
                        gfx.setColor(gridc);
                        gfx.drawLine(x, iy1, x, iy2);
                        gfx.setColor(theme.cfg);
                    }

                    // Ticks and grid are already drawn, so with no labels requested this tick is
                    // done.
                    if ((axis & (0x40000 | 0x4000)) == 0) {
                        continue;
                    }

                    if (hDateStr) {
                        tmpstr = formNumber(tic + xOff + time0, 0, -4);
                    } else if (isLatLonContinuousView) {
                        double displayTic = tic * tmul;
                        tmpstr = hticnf.format(displayTic);

                        // A wrapped label shows both values. With orx2 above 180, a tick at 200
                        // reads "-160(200)".
                        if ((orx2 > LONGITUDE_DEFAULT_MAX) && (displayTic > LONGITUDE_DEFAULT_MAX)) {
                            displayTic -= LONGITUDE_RANGE;
                            tmpstr = hticnf.format(displayTic) + "(" + tmpstr + ")";
                        }
                    } else {
                        tmpstr = hticnf.format((tic + xOff) * tmul);
                    }

                    //check if the tick label string overlaps on/collides with left or right labels
                    tsl = tw * tmpstr.length();
                    // A label overlapping the previous one is skipped. The only exception is the
                    // edge label, which is pinned against the last edge instead.
                    x1 = x - tsl / 2;
                    if (x1 < lastLeft) {
                        // When the axis is reversed, the last tick is drawn leftmost.
                        boolean isLeftmostLabel = reversed ? (tic + dtic > tic2) : (tic <= tic1);
                        if ( isLeftmostLabel ) {
                            x1 = lastLeft;
                        } else {
                            continue;
                        }
                    }

                    if (x1 + tsl > lastRight) {
                        // if the label collides with right tick label
                        boolean isRightmostLabel = reversed ? (tic <= tic1) : (tic + dtic > tic2);
                        if ( isRightmostLabel ) {
                            // a label like -10(350) is cut back to -10 to fit
                            if ( isLatLonContinuousView ) {
                                int startExtendedPortion = tmpstr.indexOf( '(' );
                                if ( startExtendedPortion >= 0 ) {
                                    tmpstr = tmpstr.substring( 0, startExtendedPortion );
                                    tsl = tw * tmpstr.length();
                                }
                            }
                            x1 = lastRight - tsl;
                            // In a reversed axis tic1 sits at the right, and its exponent text is
                            // drawn after it. This shift leaves room for that text.
                            if ( reversed && myexp != 0 ) {
                                x1 -= 4 * tw;
                            }
                        } else {
                            continue;
                        }
                    }

                    // Labels fill from the side tic1 is on. The free edge moves past this label
                    // plus half a character of spacing.
                    if (reversed) {
                        lastRight = x1 - tw / 2;
                    } else {
                        lastLeft = x1 + tw / 2 + tsl;
                    }

                    String prefix;
                    if ((axis & 0x4000) != 0) {
                        gfx.drawString(tmpstr, x1, iyt - lblMarg);
                    }

                    if ((axis & 0x40000) != 0) {
                        gfx.drawString(tmpstr, x1, iyb + ta + lblMarg);
                    }

                    // Only the first tick gets the exponent or date suffix.
                    if (tic != tic1) {
                        continue;
                    }

                    x2 = x1 + tsl + tw;
                    prefix = "";
                    if (hDateStr) {
                        // Day text is only added past one day (86400). It is appended to the
                        // horizontal units label further down.
                        hDateTxt = (tic > 24 * 60 * 60) ? " [" + formNumber(tic, 0, -5) + "]" : "";
                    } else if (myexp != 0) {
                        prefix = "E" + myexp;
                        // This reserves about 3 characters for the exponent so the next label does
                        // not overlap it.
                        if (!reversed)
                            lastLeft += tw * 3;
                    }

                    if ((axis & 0x4000) != 0) {
                        gfx.drawString(prefix, x2, iyt - lblMarg);
                    }

                    if ((axis & 0x40000) != 0) {
                        gfx.drawString(prefix, x2, iyb + ta + lblMarg);
                    }
                }
            }
        }
        /*
         *
         * Vertical (y) axis ticks and labels.
         *
         */
        if ((axis & 0x662) != 0)
        {
            double dtic, ticDeltaY;
            double tic1, tic2;
            double tic, time0;
            boolean reversed;
            boolean vDateStr;
            int texp;
            int myexp;
            int tsl;
            int y, y1, y2;
            int lastTop, lastBtm;
            // This starts far from any pixel row, so the first label is never treated as crowded.
            int tlast = 10000;

            if (xvy) {
                dtic = getTicDelta(rx1, rx2, ndx);
                tic1 = getTicStart(rx1, rx2, dtic);
                texp = getTicExp(rx1, rx2);
                tic2 = rx2;
                reversed = mxx < 0;
                // This is the pixel distance between adjacent ticks. It is used to thin labels
                // when ticks are close.
                ticDeltaY = Math.abs(getix(tic1) - getix(tic1 + dtic));
            } else if (alignWithGrid) {
                dtic = getTicDelta(ry1, ry2, ndy);
                dtic = (dtic >= 15) ? Math.floor(dtic / 15) * 15 : 15 / Math.ceil(15 / dtic);
                tic1 = Math.ceil((ry1 - 0.01) / dtic) * dtic;
                tic2 = ry2 / dtic * dtic;
                texp = getTicExp(ry1, ry2);
                reversed = myy < 0;
                ticDeltaY = Math.abs(getiy(tic1) - getiy(tic1 + dtic));
            } else {
                dtic = getTicDelta(ry1, ry2, ndy);
                tic1 = getTicStart(ry1, ry2, dtic);
                texp = getTicExp(ry1, ry2);
                tic2 = ry2;
                reversed = myy < 0;
                ticDeltaY = Math.abs(getiy(tic1) - getiy(tic1 + dtic));
            }

            time0 = 0;
            if (timecodeLayer != null && timecodeLayer.getYUnits() == 1) {
                PlotFile pf = timecodeLayer.getFile();
                time0 = pf.getTimeAt(0) - pf.getStart();
            }

            vDateStr = useDateString(vUnits, tic2 + time0);
            lastTop = iyt;
            lastBtm = iyb;

            if ((readout & 0x8000000) == 0x8000000) {
                myexp = texp - yMult;
            } else {
                myexp = 0;
            }

            double tmul = Math.pow(10, -yMult);
            if (myexp != 0) {
                tmul = Math.pow(10, -texp);
            }

            double dtmp = tmul * dtic;
            String tmpstr = (dtmp < 1 || Math.abs(dtmp - adjFormat) < 0.1) ? "#0." : "#0";

            for (dtmp = tmul * dtic; dtmp < 1 || Math.abs(dtmp - adjFormat) < 0.1; dtmp *= 10) {
                tmpstr = tmpstr + "#";
            }

            DecimalFormat vticnf = new DecimalFormat(tmpstr);
            if ((dtic != 0) && (tic1 + dtic != tic1)) {
                for (tic = tic1; tic <= tic2 + 0; tic += dtic) {
                    y = xvy ? getix(tic) : getiy(tic);
                    if ((axis & 0x20) != 0) {
                        gfx.drawLine(ixl, y, ixl - ticSize, y);
                    }

                    if ((axis & 0x200) != 0) {
                        gfx.drawLine(ixr, y, ixr + ticSize, y);
                    }

                    if ((axis & 2) != 0) {
                        gfx.setColor(gridc);
                        gfx.drawLine(ix1, y, ix2, y);
                        gfx.setColor(theme.cfg);
                    }

                    if ((axis & (0x400 | 0x40)) == 0)
                        continue;

                    // In a reversed axis, values decrease downward from the top, so the end roles
                    // swap.
                    boolean isTopmostLabel = reversed ? (tic + dtic >= tic2) : (tic <= tic1);
                    boolean isBtmmostLabel = reversed ? (tic <= tic1) : (tic + dtic >= tic2);

                    if (vDateStr) {
                        tmpstr = formNumber(tic + time0, 0, -4);
                        tsl = tw * tmpstr.length();
                        y1 = y - tsl / 2;
                        vDateTxt = (tic > 24 * 60 * 60) ? " [" + formNumber(tic, 0, -5) + "]" : "";
                        if (y1 < lastTop || y1 + tsl > lastBtm)
                            continue;
                        if (reversed) {
                            lastBtm = y1 - tw / 2;
                        } else {
                            lastTop = y1 + tw / 2 + tsl;
                        }

                        if ((axis & 0x40) != 0) {
                            drawVerticalText(gfx, tmpstr, ixl - 4 * tw, y1);
                        }

                        if ((axis & 0x400) != 0) {
                            drawVerticalText(gfx, tmpstr, ixr + 3 + tw, y1);
                        }
                    } else {
                        // Labels are crowded when they sit within three text heights of the last
                        // label actually drawn.
                        boolean threeCharFromLastLabel = Math.abs(y - tlast) < ta * 3;
                        // Labels sit 2 pixels above the tick's row.
                        y2 = y1 = y - 2;

                        tmpstr = vticnf.format(tic * tmul);
                        
                        // This trims formatted values ending in ".000000" down to their integer
                        // part.
                        int ip = tmpstr.indexOf(".000000");
                        if (ip > 0) {
                            tmpstr = tmpstr.substring(0, ip);
                        }

                        if ((axis & 0x2000000) != 0) {
                            // labels drawn as stacked text
                            if (myexp != 0) {
                                // Zero gets no exponent suffix.
                                if (Double.parseDouble(tmpstr) != 0) {
                                    tmpstr = tmpstr + "E" + myexp;
                                }
                            }

                            tsl = tw * tmpstr.length();
                            y1 = y - tsl / 2;
                            if (y1 < lastTop) {
                                // An edge label is pinned only while room remains between lastTop
                                // and lastBtm. Otherwise it is skipped.
                                if ( isTopmostLabel && lastTop + tsl < lastBtm ) {
                                    y1 = lastTop;
                                } else {
                                    continue;
                                }
                            }
                            if (y1 + tsl > lastBtm) {
                                if ( isBtmmostLabel && lastBtm - tsl > lastTop ) {
                                    y1 = lastBtm - tsl;
                                } else {
                                    continue;
                                }
                            }

                            if (reversed) {
                                lastBtm = y1 - tw / 2;
                            } else {
                                lastTop = y1 + tw / 2 + tsl;
                            }

                            if ((axis & 0x40) != 0) {
                                drawVerticalText(gfx, tmpstr, ixl - 3 * tw, y1);
                            }

                            if ((axis & 0x400) != 0) {
                                drawVerticalText(gfx, tmpstr, ixr + 3 + tw, y1);
                            }
                        } else {

                            // In crowded stretches only the topmost and bottommost labels are
                            // kept.
                            if ( !threeCharFromLastLabel || isTopmostLabel || isBtmmostLabel ) {

                                boolean isNextToTopLabel = reversed ? ( (tic + 2 * dtic >= tic2) && !isTopmostLabel ) : ( (tic - dtic <= tic1) && !isTopmostLabel );
                                boolean isNextToBtmLabel = reversed ? ( (tic - dtic <= tic1) && !isBtmmostLabel ) : ( (tic + 2 * dtic >= tic2) && !isBtmmostLabel );

                                // When ticks are under three text heights apart, the neighbors of
                                // the end labels are dropped so the ends stay readable.
                                if (ticDeltaY < ta * 3) {
                                    // top and btn labels may collide  with the label next to them
                                    if ( isNextToTopLabel || isNextToBtmLabel ) {
                                        continue;
                                    }
                                }

                                int tl = tmpstr.length();
                                // The first label being longer than 4 characters with flag
                                // 0x4000000 set redraws the whole axis, borders and horizontal
                                // side included, in stacked mode and returns that result. It
                                // cannot recurse again because flag 0x2000000 sends every label
                                // down the stacked branch.
                                if (tic == tic1 && tl > 4 && (axis & 0x4000000) != 0) {
                                    // first label too long: redraw all labels as stacked text
                                    return drawAxis(g, axis | 0x2000000);
                                }

                                // keep the top label clear of the top tick marks
                                int spaceForTopTick = ((axis & 0x66002) == 0) ? 0 : ticSize;
                                // Without top labels, the top label is pushed down to clear the
                                // top border and its ticks.
                                if (((axis & 0x4000) == 0) && (y1 - ta < lastTop + 3)) {
                                    y1 = y2 = lastTop + ta - spaceForTopTick;
                                }

                                // long values: fraction digits go on extra lines below the integer part
                                if (tl > 4) {
                                    // This splits long values across lines. "1234.5" draws ".500"
                                    // one line below, then "1234". In "123.456789", ".456" goes on
                                    // the second line, "789" on the third and "123" on the tick.
                                    if ((ip = tmpstr.indexOf('.')) > 0) {

                                        y2 = y + ta;
                                        
                                        String tmpstrp = tmpstr.substring( ip, Math.min( ip + 4, tl ) );
                                        while ( tmpstrp.length() < 4 ) {
                                            tmpstrp += "0";
                                        }

                                        if ((axis & 0x40) != 0) {
                                            gfx.drawString( tmpstrp, ixl - 4 * tw - 2, y2 );
                                        }

                                        if ((axis & 0x400) != 0) {
                                            gfx.drawString( tmpstrp, ixr + 3, y2 );
                                        }

                                        if (tl > ip + 4) {
                                            y2 = y + ta + ta;
                                            
                                            tmpstrp = tmpstr.substring( ip + 4, Math.min( ip + 7, tl ) );
                                            while ( tmpstrp.length() < 3 ) {
                                                tmpstrp += "0";
                                            }

                                            if ((axis & 0x40) != 0) {
                                                gfx.drawString( tmpstrp, ixl - 3 * tw - 2, y2 );
                                            }

                                            if ((axis & 0x400) != 0) {
                                                gfx.drawString( tmpstrp, ixr + tw + 3, y2 );
                                            }

                                            tmpstr = tmpstr.substring(0, ip + 4);
                                        }
                                        tmpstr = tmpstr.substring(0, ip);
                                        tl = tmpstr.length();
                                    }

                                }


                                // A value that is still longer than 4 characters, such as one with
                                // no decimal point, is drawn 2 points smaller. The previous font
                                // is then restored.
                                if (tl > 4)
                                {
                                    Font curFont = gfx.getFont();
                                    float newSize = curFont.getSize() - 2;
                                    Font f = curFont.deriveFont(newSize);
                                    gfx.setFont(f);

                                    if ((axis & 0x40) != 0) {
                                        gfx.drawString(tmpstr, ixl - 4 * tw - 2, y1);
                                    }

                                    if ((axis & 0x400) != 0) {
                                        gfx.drawString(tmpstr, ixr + 2, y1);
                                    }

                                    gfx.setFont(curFont);
                                } else if (tl < 4) {
                                    if ((axis & 0x40) != 0) {
                                        gfx.drawString(tmpstr, ixl - 3 * tw - 2, y1);
                                    }

                                    if ((axis & 0x400) != 0) {
                                        gfx.drawString(tmpstr, ixr + tw + 3, y1);
                                    }
                                } else {
                                    if ((axis & 0x40) != 0 ) {
                                        gfx.drawString(tmpstr, ixl - 4 * tw - 2, y1);
                                    }

                                    if ((axis & 0x400) != 0) {
                                        gfx.drawString(tmpstr, ixr + 3, y1);
                                    }
                                }

                                // The exponent goes under the last tick, at y2 + th, so it falls
                                // below any fraction lines drawn for that label.
                                if (tic + dtic > tic2) {
                                    String prefix = "";
                                    if (myexp != 0) {
                                        prefix = "E" + myexp;
                                    }

                                    if ((axis & 0x40) != 0) {
                                        gfx.drawString(prefix, ixl - 4 * tw, y2 + th);
                                    }

                                    if ((axis & 0x400) != 0) {
                                        gfx.drawString(prefix, ixr + 3 + tw, y2 + th);
                                    }
                                }

                                // Only drawn labels update tlast, so skipped ticks do not affect
                                // crowding.
                                tlast = y;
                            }
                        }
                    }
                }
            }
        }

        /*
         * Draw Scroll Bars (Hor and Vert)
         */

        isyx = isxy = -100;
        // The bar goes beside the bottom labels, else the top labels, else the bottom border, else
        // the top border.
        if (((scroll & 1) > 0) && ((axis & 0x4) != 0)) {
            if ((axis & 0x40000) != 0) {
                isxy = iyb;
            } else if ((axis & 0x4000) != 0) {
                isxy = iyt;
            } else if ((axis & 0x10000) != 0) {
                isxy = iyb;
            } else if ((axis & 0x1000) != 0) {
                isxy = iyt;
            }

            int x1 = Math.max(ix1, isx - isxd);
            int x2 = Math.min(ix2, isx + isxd);

            if (isxy > 0) {
                // These flags mark a thumb lying wholly outside the plot area.
                isLowHScroll = x2 <= ix1;
                isHighHScroll = x1 >= ix2;

                // The thumb is at least 8 pixels wide. Past the far edge it is drawn ending at
                // that edge.
                int rectX = isHighHScroll ? x2 - 7 : x1 - 1;
                int rectWidth = Math.max(x2 - x1, 8);
                int lineX1 = Math.min(x1, x2 - 2);
                int lineX2 = Math.min(x2 - 2, x1 + 2);

                gfx.drawRect(rectX, isxy - 2, rectWidth, 4);
                gfx.setColor(theme.cwfh);
                gfx.drawLine(lineX1, isxy, lineX2, isxy);
                gfx.setColor(theme.cfg);
            }
        }

        if (((scroll & 2) > 0) && ((axis & 0x8) != 0)) {
            if ((axis & 0x400) != 0) {
                isyx = ixr;
            } else if ((axis & 0x40) != 0) {
                isyx = ixl;
            } else if ((axis & 0x100) != 0) {
                isyx = ixr;
            } else if ((axis & 0x10) != 0) {
                isyx = ixl;
            }

            int y1 = Math.max(iy1, isy - isyd);
            int y2 = Math.min(iy2, isy + isyd);

            if (isyx > 0) {
                isLowVScroll = y2 <= iy1;
                isHighVScroll = y1 >= iy2;

                int rectY = isHighVScroll ? y2 - 7 : y1 - 1;
                int rectWidth = Math.max(y2 - y1, 8);
                int lineY1 = Math.min(y1, y2 - 2);
                int lineY2 = Math.min(y2 - 2, y1 + 2);

                gfx.drawRect(isyx - 2, rectY, 4, rectWidth);
                gfx.setColor(theme.cwfh);
                gfx.drawLine(isyx, lineY1, isyx, lineY2);
                gfx.setColor(theme.cfg);
            }
        }

        /*
         *
         * Axis label
         *
         */

        if (((axis & 0x88880) != 0) && is2D) {
            String vUnitsStr, hUnitsStr;

            if (xvy) {
                if (customXAxisLabel != null) {
                    vUnitsStr = customXAxisLabel;
                } else {
                    vUnitsStr = DataFile.getUnitsName(getXUnits(), xnf.getCmult());
                }

                if (customYAxisLabel != null) {
                    hUnitsStr = customYAxisLabel;
                } else {
                    hUnitsStr = DataFile.getUnitsName(getYUnits(), ynf.getCmult());
                }
            } else {
                if (customXAxisLabel != null) {
                    hUnitsStr = customXAxisLabel;
                } else {
                    hUnitsStr = DataFile.getUnitsName(getXUnits(), xnf.getCmult());
                }

                if (customYAxisLabel != null) {
                    vUnitsStr = customYAxisLabel;
                } else {
                    vUnitsStr = DataFile.getUnitsName(getYUnits(), ynf.getCmult());
                }
            }

            int top = iyt - 4;
            int bottom = iyb + 4 + 10;
            int left = ixl - 6 - 10;
            int right = ixr + 4;

            if ((axis & 0x4000) != 0) {
                top -= 12;
            }

            if ((axis & 0x40000) != 0) {
                bottom += 12;
            }

            if ((axis & 0x40) != 0) {
                left -= 4 * tw;
            }

            if ((axis & 0x400) != 0) {
                right += 4 * tw;
            }

            // Units 0 and 30 get no axis label unless a custom label is set.
            boolean drawH = (hUnits != 0 && hUnits != 30) || (!xvy && customXAxisLabel != null)
                    || (xvy && customYAxisLabel != null);
            boolean drawV = (vUnits != 0 && vUnits != 30) || (xvy && customXAxisLabel != null)
                    || (!xvy && customYAxisLabel != null);

            if (drawH) {
                hUnitsStr = hUnitsStr + hDateTxt;
                // Centering assumes about 6 pixels per character.
                int offset = (ixr - ixl - hUnitsStr.length() * 6) / 2;
                if ((axis & 0x8000) != 0) {
                    gfx.drawString(hUnitsStr, ix1 + offset, top);
                }
                if ((axis & 0x80000) != 0) {
                    gfx.drawString(hUnitsStr, ixl + offset, bottom);
                }
            }

            if (drawV) {
                vUnitsStr = vUnitsStr + vDateTxt;
                // The offset is negative so that a 6-pixel-per-character string is centered
                // between iyt and iyb.
                int offset = (iyt - iyb + vUnitsStr.length() * 6) / 2;

                if ((axis & 0x80) != 0) {
                    drawVerticalText(gfx, vUnitsStr, left, iyt - offset);
                }

                if ((axis & 0x800) != 0) {
                    drawVerticalText(gfx, vUnitsStr, right, iyt - offset);
                }
            }
        }

        return 0;
    }
}
