package nxm.sys.libg;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MidasColor;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Position;
import nxm.sys.lib.PredicateType;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

/**
 * Point3D class stores 3D point data.
 */
public class Point3D {

    /**  Point name. */
    String name = ""; // point name
    /** Point note. */
    private String note = "";
    /** The index in region. */
    int indexInRegion;
    /** The index in points object. */
    int
	    indexInPointsObject; // index of this point in its points object
    /** True if position set. */
    boolean posSet = false; // position set?
    int
	    distFromCurrentPix = -1;

    /** Pos. */
    double posAlt = 0, posLat = 0, posLon = 0;
    /** True if posp set. */
    boolean pospSet = false; // posp set?
    /** The posp alt. */
    double pospAlt = 0, pospLat = 0, pospLon = 0;

    /** True if elps set. */
    boolean elpsSet = false; // elps set?
    /** The elps semi major. */
    double elpsSemiMajor = 0, elpsSemiMinor = 0, elpsTilt = 0;

    /** True if ellipsoid set. */
    boolean ellipsoidSet = false; // ellipsoid radii and rotations set?
    /** The ellipsoid semi major. */
    double ellipsoidSemiMajor = 0, ellipsoidSemiMinor = 0,
	    ellipsoidSemiMedian = 0, ellipsoidRotationX = 0,
	    ellipsoidRotationY = 0, ellipsoidRotationZ = 0;

    /** True if cone set. */
    boolean coneSet = false; // cone parms set?
    /** The cone a. */
    double coneA = 0, coneB = 0, coneAngle = 0;
    /** True if conn. */
    boolean conn = false; // conn set?
    /** The hdg. */
    float hdg = 0; // heading

    /** The flag name len. */
    byte flagNameLen = 0; // count of length of name

    /** The flag name pos. */
    byte flagNamePos = 0; // position relative to point

    /** The flag fg color. */
    byte flagFgColor = 0; // foreground color

    /** The flag bg color. */
    byte flagBgColor = 0; // background color

    /** The flag cone. */
    byte flagCone = 0; // draw cone

    /** The flag invert. */
    byte flagInvert = 0; // invert?

    /** The flag sym code. */
    byte flagSymCode = 0; // symbol code

    /** The flag sym size. */
    byte flagSymSize = 0; // symbol size

    /** The ix pos. */
    int _ixPos = 0, _iyPos = 0, _ixPosp = 0, _iyPosp = 0;

    /**
     * Holds pos as lon, lat, alt in indices 0 to 2 and posp in 3 to 5, which is the layout prep
     * hands to the viewer.
     */
    private double coords[] = null;

    /** The min lon. */
    // range
    double minLon = 0, maxLon = 0, minLat = 0, maxLat = 0, minAlt = 0,
	    maxAlt = 0;

    /** The min Y. */
    // range translated to "normal" X, Y, Z terms
    double minX = 0, maxX = 0, minY = 0, maxY = 0;

    /** The symbol. */
    Symbol symbol = null;

    /** The symbol name. */
    String symbolName = "";

    /** The lon normalization. */
    private double lonNormalization = 0;

    /** The lat normalization. */
    private double latNormalization = 0;

    /** The x range max. */
    double xRangeMax = 0;

    /** The y range max. */
    double yRangeMax = 0;

    /** The z range max. */
    double zRangeMax = 0;

    private boolean hidden;

    @InternalUseOnly
    public int xIndexInRegionsArray = -1;

    @InternalUseOnly
    public int yIndexInRegionsArray = -1;

    /** The layer. */
    public LayerT5 layer; // which layer does this point belong to?
    /** The time. */
    double time = 0; // time

    /** The direct color. */
    Color directColor = null; // direct color, if set

    /** The highlight color. */
    Color highlightColor = null; // color to highlight point

    /** The visible highlight. */
    boolean visibleHighlight = false;

    /** The metadata. */
    Object metadata = null;

    /** The filter data table. */
    Table filterDataTable = new Table();

    private MPlot MP;

    /**
     * Stays true when no layer is given, so setPos still wraps coordinates in that case.
     */
    private boolean isGeodeticData = true;

    /** The in view range. */
    boolean in2DViewRange = false;

    /**
     * With a null layer, MP stays null and the layer is unset, so prep, hit and every position
     * setter need a layer before use.
     */
    @InternalUseOnly
    public Point3D(LayerT5 layer) {
	coords = new double[6];
	if (layer != null) {
	    setLayerFields(layer);
	}
    }

    /** Instantiates a new point3d. */
    Point3D(Table tbl, LayerT5 layer) {
	// The delegate sets the layer fields first, so fromTable sees the right MP and isGeodeticData.
	this(layer);
	fromTable(tbl);
	if (layer != null) {
	    setLayerFields(layer);
	}
    }

    private void setLayerFields(LayerT5 layer) {
	this.layer = layer;
	MP = layer.getMPlot();
	isGeodeticData = layer.isGeodeticData();
    }

    /** Prep. */
    void prep(boolean doPosp) {
	int k = 0;
	if (doPosp) {
	    // A count of 2 also converts posp from coords[3..5], so its pixel lands at index 1.
	    // layer.pix is shared by all points and overwritten on each call, so it is read straight
	    // away.
	    k = MP.viewer.rwc2pix(coords, 0, 3, 2, layer.pix);
	    _ixPosp = layer.pix.x[1];
	    _iyPosp = layer.pix.y[1];
	} else {
	    k = MP.viewer.rwc2pix(coords, 0, 3, 1, layer.pix);
	}
	// hidden is set only in view 13, and only when the conversion reports fewer than one point. In
	// every other view it is reset to false.
	hidden = (MP.view == 13) && (k < 1);
	_ixPos = layer.pix.x[0];
	_iyPos = layer.pix.y[0];
    }

    /** Done. */
    void done() {
    }

    /** Hit. */
    boolean hit(double lon1, double lon2, double lat1, double lat2) {
	// Points with a cone always count as hits and skip the range test.
	if (coneSet) {
	    return true;

	}
	// TODO add altitude check if layer is 3D data

	if (lat2 < minLat || lat1 > maxLat) {
	    return false;
	} else if (lon2 < minLon || lon1 > maxLon) {
	    // In view 14 with an extended range, a point is also kept if the box overlaps its
	    // longitude range shifted up by one full range. Only the upward shift is tested.
	    if (MP.view == 14 && MP.hasExtendedRange()) {
		if (lon2 < minLon + MPlot.LONGITUDE_RANGE
			|| lon1 > maxLon + MPlot.LONGITUDE_RANGE) {
		    return false;
		} // else, point in shifted range, return true
	    } else {
		return false;
	    }
	}
	return true;
    }

    /**
     * Rebuilds the extents from scratch on every call, so all of pos, posp, ellipse and ellipsoid
     * are folded in again and no stale extent survives. The layer must be non-null, because the
     * result is pushed to layer.updateRange.
     */
    private void updateMinMax() {
	minLon = posLon;
	maxLon = posLon;
	minLat = posLat;
	maxLat = posLat;
	minAlt = posAlt;
	maxAlt = posAlt;
	minX = minLon;
	maxX = maxLon;
	minY = minLat;
	maxY = maxLat;

	if (pospSet) {
	    minLon = Math.min(minLon, pospLon);
	    maxLon = Math.max(maxLon, pospLon);
	    minLat = Math.min(minLat, pospLat);
	    maxLat = Math.max(maxLat, pospLat);
	    minAlt = Math.min(minAlt, pospAlt);
	    maxAlt = Math.max(maxAlt, pospAlt);
	    minX = minLon;
	    maxX = maxLon;
	    minY = minLat;
	    maxY = maxLat;
	}

	if (elpsSet) {
	    double rad = Math.max(elpsSemiMajor, elpsSemiMinor);
	    // approximate degrees of arc per meter, doubled for margin
	    double radLat = rad * 8.983152841195214e-06 * 2.0;
	    double radLon = rad * 8.983152841195214e-06 * 2.0;
	    minLon = Math.min(minLon, posLon - radLon);
	    maxLon = Math.max(maxLon, posLon + radLon);
	    minLat = Math.min(minLat, posLat - radLat);
	    maxLat = Math.max(maxLat, posLat + radLat);
	    minX = Math.min(minX, posLon - radLon);
	    maxX = Math.max(maxX, posLon + radLon);
	    minY = Math.min(minY, posLat - radLat);
	    maxY = Math.max(maxY, posLat + radLat);
	}
	if (ellipsoidSet) { // use Ellipsoid Values; longest radius
			    // possible
	    double rad = Math.max(Math.max(ellipsoidSemiMajor,
		    ellipsoidSemiMinor), ellipsoidSemiMedian);
	    double deg = rad * 8.983152841195214e-06; // approximate degrees per meter
	    minLon = Math.min(minLon, posLon - deg);
	    maxLon = Math.max(maxLon, posLon + deg);
	    minLat = Math.min(minLat, posLat - deg);
	    maxLat = Math.max(maxLat, posLat + deg);
	    minAlt = Math.min(minAlt, posAlt - rad);
	    maxAlt = Math.max(maxAlt, posAlt + rad);
	    minX = Math.min(minX, posLon - deg);
	    maxX = Math.max(maxX, posLon + deg);
	    minY = Math.min(minY, posLat - deg);
	    maxY = Math.max(maxY, posLat + deg);
	}
	// Largest magnitude on each axis. For example, minX -30 and maxX 10 give 30.
	xRangeMax = Math.max(maxX, Math.abs(minX));
	yRangeMax = Math.max(maxY, Math.abs(minY));
	zRangeMax = Math.max(maxAlt, Math.abs(minAlt));
	layer.updateRange(this);
    }

    /** Gets the pos pix. */
    Pix getPosPix(Pix p) {
	// Uses a fresh array, so coords and the shared layer.pix are left untouched. The same Pix
	// passed in is returned.
	double[] pos = new double[] { posLon, posLat, posAlt };
	MP.viewer.rwc2pix(pos, 0, 3, 1, p);
	return p;
    }

    private Pix getPospPix(Pix p) {
	double[] posp = new double[] { pospLon, pospLat, pospAlt };
	MP.viewer.rwc2pix(posp, 0, 3, 1, p);
	return p;
    }

    /** Sets the name. */
    public void setName(String name) {
	this.name = name;
    }

    /** Gets the name. */
    public String getName() {
	return name;
    }

    /** Sets the note. */
    public void setNote(String note) {
	this.note = note;
    }

    /** Gets the note. */
    public String getNote() {
	return note;
    }

    /** Gets the connection. */
    @InternalUseOnly
    public boolean getConn() {
	return conn;
    }

    /** Sets the connection. */
    @InternalUseOnly
    public void setConn(boolean conn) {
	this.conn = conn;
    }

    void setConn(byte conn) {
	// Only exactly 1 counts as connected here, whereas the byte-array path below treats any
	// nonzero value as connected.
	this.conn = (conn == 1 ? true : false);
    }

    /** Gets the hdg. */
    float getHdg() {
	return hdg;
    }

    /** Sets the hdg. */
    void setHdg(float hdg) {
	this.hdg = hdg;
    }

    private void setConn(Object obj) {
	// Data is read as a single byte, and any other non-null value is parsed as a state string with
	// the current value as the default. Null leaves conn unchanged.
	if (obj instanceof Data)
	    obj = toArray(obj, new byte[1]);
	if (obj instanceof byte[])
	    setConn(((byte[]) obj)[0] != 0);
	else if (obj != null)
	    setConn(Convert.s2state(obj.toString(), conn));
    }

    /** Sets the direct color. */
    void setDirectColor(Object obj) {
	directColor = MidasColor.getColor(obj);
    }

    /** Gets the color. */
    Color getColor() {
	return directColor;
    }

    @InternalUseOnly
    public void setColor(Object obj) {
	directColor = MidasColor.getColor(obj);
    }

    @InternalUseOnly
    public Color getDirectColor() {
	return directColor;
    }

    // **************************************************
    // -- SETTERS and GETTERS for pos, posp, elps,
    // **************************************************
    // ---------------------------------------
    // ------ pos 3D
    // ---------------------------------------

    /**
     * Sets the pos.
     */
    public void setPos(double alt, double lat, double lon) {
	// Each loop shifts by one whole range until the value is inside the default bounds, so a
	// longitude two ranges above the max takes two passes and lonNormalization ends at minus two
	// ranges. Both offsets are reset on every call and then reused by setPosp.
	if (isGeodeticData) {
	    lonNormalization = 0;
	    latNormalization = 0;
	    while (lon > MPlot.LONGITUDE_DEFAULT_MAX) {
		lon -= MPlot.LONGITUDE_RANGE;
		lonNormalization -= MPlot.LONGITUDE_RANGE;
	    }
	    while (lon < MPlot.LONGITUDE_DEFAULT_MIN) {
		lon += MPlot.LONGITUDE_RANGE;
		lonNormalization += MPlot.LONGITUDE_RANGE;
	    }
	    while (lat > MPlot.LATITUDE_DEFAULT_MAX) {
		lat -= MPlot.LATITUDE_RANGE;
		latNormalization -= MPlot.LATITUDE_RANGE;
	    }
	    while (lat < MPlot.LATITUDE_DEFAULT_MIN) {
		lat += MPlot.LATITUDE_RANGE;
		latNormalization += MPlot.LATITUDE_RANGE;
	    }
	}
	coords[0] = posLon = lon;
	coords[1] = posLat = lat;
	coords[2] = posAlt = alt;
	posSet = true;
	updateMinMax();
    }

    private void setPos(Object obj) {
	// The checks are not exclusive, so a value of a type matching more than one branch is applied
	// once per match.
	if (obj instanceof Table)
	    setPos((Table) obj);
	if (obj instanceof Position)
	    setPos((Position) obj);
	if (obj instanceof Data)
	    obj = toArray(obj, new double[3]);
	if (obj instanceof double[])
	    setPos((double[]) obj);
    }

    /** Void setPos[3D] sets position of 3D point */
    public void setPos(Table t) {
	// a table with X but no LON is read as {X,Y,Z}
	if (t.containsKey("LON") || !t.containsKey("X"))
	    setPos(t.getD("ALT", posAlt), t.getD("LAT", posLat),
		    t.getD("LON", posLon));
	else
	    setPos(t.getD("Z", posAlt), t.getD("Y", posLat),
		    t.getD("X", posLon));
    }

    /** Void setPos [point3D] sets pos from a p3D */
    public void setPos(Position p) {
	setPos(p.getAlt(), p.getLat(), p.getLon());
    }

    public void setPos(double[] values) {
	// The array order is lon, lat, alt, the reverse of the three-argument form, and at least three
	// elements are needed.
	setPos(values[2], values[1], values[0]);
    }

    /**
     * Gets the pos.
     * 
     * @return the pos
     */
    public Position getPos() {
	return Position.fromGeo(posAlt, posLat, posLon);
    }

    /**
     * Sets the posp.
     */
    public void setPosp(double alt, double lat, double lon) {
	if (isGeodeticData) {
	    // Posp gets the same shift that setPos applied to pos, so the two stay in one wrapped
	    // frame. This holds only if setPos ran first for this point; fromTable keeps that order.
	    lon += lonNormalization;
	    lat += latNormalization;
	}
	coords[3] = pospLon = lon;
	coords[4] = pospLat = lat;
	coords[5] = pospAlt = alt;
	// Posp is counted as set only when layer.bVec equals -1. Otherwise the coordinates are still
	// stored but are left out of the range, the tables and the symbol heading.
	pospSet = (layer.bVec == -1);
	updateMinMax();
    }

    private void setPosp(Object obj) {
	if (obj instanceof Table)
	    setPosp((Table) obj);
	if (obj instanceof Position)
	    setPosp((Position) obj);
	if (obj instanceof Data)
	    obj = toArray(obj, new double[3]);
	if (obj instanceof double[])
	    setPosp((double[]) obj);
    }

    /** setPosp [3D] sets position prime */
    public void setPosp(Table t) {
	// a table with X but no LON is read as {X,Y,Z}
	if (t.containsKey("LON") || !t.containsKey("X"))
	    setPosp(t.getD("ALT", pospAlt), t.getD("LAT", pospLat),
		    t.getD("LON", pospLon));
	else
	    setPosp(t.getD("Z", pospAlt), t.getD("Y", pospLat),
		    t.getD("X", pospLon));
    }

    /** setPosp [point3D] sets posp from a p3d */
    public void setPosp(Position p) {
	setPosp(p.getAlt(), p.getLat(), p.getLon());
    }

    /** void setPosp calls setPosp[double] */
    public void setPosp(double[] values) {
	// The array order is lon, lat, alt, as for setPos.
	setPosp(values[2], values[1], values[0]);
    }

    /**
     * Gets the posp.
     * 
     * @return the posp
     */
    public Position getPosp() {
	return Position.fromGeo(pospAlt, pospLat, pospLon);
    }

    // ---------------------------------------
    // ------ control flags
    // ---------------------------------------

    /** setFlags sets controls for points */
    void setFlags(Object flags) {
	if (flags instanceof Data)
	    flags = toArray(flags, new byte[8]);
	if (flags instanceof byte[])
	    setFlags((byte[]) flags);
	// The default name length is cast to a byte, so a name longer than 127 characters wraps to a
	// negative value.
	if (flags instanceof Table)
	    setFlags((Table) flags, (byte) name.length());
    }

    private void setFlags(byte[] flags) {
	// Needs at least eight entries, in the same order that getFlagsData writes.
	flagNameLen = flags[0];
	flagNamePos = flags[1];
	flagFgColor = flags[2];
	flagBgColor = flags[3];
	flagCone = flags[4];
	flagInvert = flags[5];
	flagSymCode = flags[6];
	flagSymSize = flags[7];
    }

    /** Void setFlagNameLen */
    void setFlagNameLen(byte val) {
	flagNameLen = val;
    }

    /** Void setFlagNamePos */
    void setFlagNamePos(byte val) {
	flagNamePos = val;
    }

    /** Void setFlagFgColor */
    void setFlagFgColor(byte val) {
	flagFgColor = val;
    }

    /** Void setFlagBgColor */
    void setFlagBgColor(byte val) {
	flagBgColor = val;
    }

    /** Void setFlagCone */
    void setFlagCone(byte val) {
	flagCone = val;
    }

    /** Void setFlagInvert */
    void setFlagInvert(byte val) {
	flagInvert = val;
    }

    /** Void setFlagSymcode */
    void setFlagSymCode(byte val) {
	flagSymCode = val;
    }

    /** Void setFlagSymSize */
    void setFlagSymSize(byte val) {
	flagSymSize = val;
    }

    /** Getters for flags **/

    /**
     * Gets the flag name len.
     * 
     * @return the flag name len
     */
    byte getFlagNameLen() {
	return flagNameLen;
    }

    /**
     * Gets the flag name pos.
     * 
     * @return the flag name pos
     */
    byte getFlagNamePos() {
	return flagNamePos;
    }

    /**
     * Gets the flag fg color.
     * 
     * @return the flag fg color
     */
    byte getFlagFgColor() {
	return flagFgColor;
    }

    /**
     * Gets the flag bg color.
     * 
     * @return the flag bg color
     */
    byte getFlagBgColor() {
	return flagBgColor;
    }

    /**
     * Gets the flag cone.
     * 
     * @return the flag cone
     */
    byte getFlagCone() {
	return flagCone;
    }

    /**
     * Gets the flag invert.
     * 
     * @return the flag invert
     */
    byte getFlagInvert() {
	return flagInvert;
    }

    /**
     * Gets the flag sym code.
     * 
     * @return the flag sym code
     */
    byte getFlagSymCode() {
	return flagSymCode;
    }

    /**
     * Gets the flag sym size.
     * 
     * @return the flag sym size
     */
    byte getFlagSymSize() {
	return flagSymSize;
    }

    /** Setter for flags in table */
    private void setFlags(Table t) {
	setFlags(t, flagNameLen);
    }

    /** set Flags Table Nameflag sets display characteristics. */
    private void setFlags(Table t, byte nameLen) {
	// Absent keys keep the current flag values, except NAMELEN, which falls back to the nameLen
	// passed in.
	flagNameLen = t.getB("NAMELEN", nameLen);
	flagNamePos = t.getB("NAMEPOS", flagNamePos);
	flagFgColor = t.getB("COLOR", flagFgColor);
	flagBgColor = t.getB("BGCOLOR", flagBgColor);
	flagCone = t.getB("CONE", flagCone);
	flagInvert = t.getB("INVERT", flagInvert);
	flagSymCode = t.getB("SYMBOLID", flagSymCode);
	flagSymSize = t.getB("SYMBOLSIZE", flagSymSize);
    }

    /**
     * The order matches setFlags(byte[]), so the result round-trips through fromTable.
     */
    private Data getFlagsData() {
	byte[] array = {
		flagNameLen, flagNamePos, flagFgColor, flagBgColor,
		flagCone, flagInvert, flagSymCode, flagSymSize
	};
	return new Data(array);
    }

    // ---------------------------------------
    // ------ to Array
    // ---------------------------------------

    private Object toArray(Object obj, Object array) {
	((Data) obj).toArray(array);
	return array;
    }

    // ---------------------------------------
    // ------ ellipsoid and ellipse
    // ---------------------------------------

    /**
     * setEllipsoid sets ellipsoid parameters from a table, or from Data or an
     * array holding the three semi-axes
     */
    private void setEllipsoid(Object obj) {
	if (obj instanceof Table)
	    setEllipsoid((Table) obj);
	if (obj instanceof Data)
	    obj = toArray(obj, new double[3]);
	if (obj instanceof double[]) {
	    double[] values = (double[]) obj;
	    // The array form carries only the three semi-axes, so all rotations are reset to 0.
	    setEllipsoid(values[0], values[1], values[2], 0, 0, 0);
	}
    }

    /** void setEllipsod[table] sets ellipsoid */
    private void setEllipsoid(Table t) {
	// The SEMIMAJOR-style names take precedence over the AXISn and ANGLEn names.
	double semiMajor = t.containsKey("SEMIMAJOR") ? t.getD("SEMIMAJOR")
		: t.getD("AXIS1");
	double semiMinor = t.containsKey("SEMIMINOR") ? t.getD("SEMIMINOR")
		: t.getD("AXIS2");
	double semiMedian = t.containsKey("SEMIMEDIAN") ? t.getD("SEMIMEDIAN")
		: t.getD("AXIS3");
	double rotationX = t.containsKey("ROTATION_X") ? t.getD("ROTATION_X")
		: t.getD("ANGLE1");
	double rotationY = t.containsKey("ROTATION_Y") ? t.getD("ROTATION_Y")
		: t.getD("ANGLE2");
	double rotationZ = t.containsKey("ROTATION_Z") ? t.getD("ROTATION_Z")
		: t.getD("ANGLE3");

	setEllipsoid(semiMajor, semiMinor, semiMedian, rotationX, rotationY,
		rotationZ);
    }

    /**
     * Void setEllipsoid [double] sets ellipsoid semi-axes and rotations
     */
    void setEllipsoid(double sMajor, double sMinor, double sMedian, double rX,
	    double rY, double rZ) {
	ellipsoidSemiMajor = sMajor;
	ellipsoidSemiMinor = sMinor;
	ellipsoidSemiMedian = sMedian;
	ellipsoidRotationX = rX;
	ellipsoidRotationY = rY;
	ellipsoidRotationZ = rZ;

	ellipsoidSet = true;
	updateMinMax();
    }

    private Data getEllipsoidData() {
	double[] array = {
		ellipsoidSemiMajor, ellipsoidSemiMinor, ellipsoidSemiMedian,
		ellipsoidRotationX, ellipsoidRotationY, ellipsoidRotationZ
	};
	return new Data(array);
    }

    private Data getEllipsoidAxes() {
	double[] array = {
		ellipsoidSemiMajor, ellipsoidSemiMinor, ellipsoidSemiMedian
	};
	return new Data(array);
    }

    private Data getEllipsoidRotation() {
	double[] array = { ellipsoidRotationX, ellipsoidRotationY,
		ellipsoidRotationZ };
	return new Data(array);
    }

    private void setElps(Table t) {
	setElps(t.getD("SEMIMAJOR", elpsSemiMajor),
		t.getD("SEMIMINOR", elpsSemiMinor), t.getD("TILT", elpsTilt));
    }

    /**
     * Void setElps [double] sets ellipse semi-axes and tilt
     */
    public void setElps(double sMajor, double sMinor, double tilt) {
	elpsSemiMajor = sMajor;
	elpsSemiMinor = sMinor;
	elpsTilt = tilt;

	elpsSet = true;
	updateMinMax();
    }

    public void setElps(double[] values) {
	setElps(values[0], values[1], values[2]);
    }

    private void setElps(Object obj) {
	if (obj instanceof Table)
	    setElps((Table) obj);
	if (obj instanceof Data)
	    obj = toArray(obj, new double[3]);
	if (obj instanceof double[])
	    setElps((double[]) obj);
    }

    public void setCone(double A, double B, double ANGLE) {
	coneA = A;
	coneB = B;
	coneAngle = ANGLE;
	coneSet = true;
	updateMinMax();
    }

    private Data getElpsData() {
	double[] array = { elpsSemiMajor, elpsSemiMinor, elpsTilt };
	return new Data(array);
    }

    public void setCone(double[] values) {
	setCone(values[0], values[1], values[2]);
    }

    /**
     * Gets the time.
     * 
     * @return the time
     */
    public double getTime() {
	return time;
    }

    /** Void setTime [double] set the time for point. */
    void setTime(double time) {
	this.time = time;
    }

    /** setTime from Data or the first element of an array */
    void setTime(Object obj) {
	if (obj instanceof Data)
	    setTime(((Data) obj).toD());
	if (obj instanceof double[]) {
	    setTime(((double[]) obj)[0]);
	}
    }

    /**
     * Gets the metadata, a Table or other Object.
     * 
     * @return the metadata
     */
    @InternalUseOnly
    public Object getMetadata() {
	return metadata;
    }

    /**
     * Sets the metadata. A braced string is parsed into a Table when
     * possible.
     * 
     * @param metadata
     *            the new metadata
     */
    public void setMetadata(Object metadata) {
	if ((metadata != null) && (metadata instanceof String)) {
	    String tableStr = ((String) metadata).trim();
	    if (tableStr.startsWith("{") && tableStr.endsWith("}")) {
		// The string is parsed only when it is wrapped in braces. If parsing throws a
		// MidasException, the original string is kept as the metadata.
		int mode = Table.getDefaultModeInt();
		int flags = Table.getDefaultFlagsInt() + 1024;
		try {
		    Table metaTable = new Table(mode, flags);
		    metaTable.fromBytes(tableStr.getBytes(), 0,
			    tableStr.length());
		    if (metaTable != null) {
			metadata = metaTable;
		    }
		} catch (MidasException e) {
		}
	    }
	}
	this.metadata = metadata;
    }

    void setSymbol(String symName) {
	symbolName = symName;
	symbol = Symbol.getSymbol(symbolName);
	if (pospSet) {
	    double latDelta = pospLat - posLat;
	    double lonDelta = pospLon - posLon;
	    // For example, posp straight up in latitude gives atan2(1, 0) = 90 degrees, so the heading
	    // is 0. Straight along +lon gives a heading of 90.
	    double radians = Math.atan2(latDelta, lonDelta); // 1st quadrant =
							     // +lon+lat, 2nd
							     // = -lon+lat, 3rd
							     // -lon-lat, 4th
							     // +lon-lat
	    double angle = Math.toDegrees(radians); // 0 = +lon, 90 = +lat,
						    // -180=-lon, -90=-lat
	    float heading = (float) (90 - angle); // 0 = +lat, 90 = +lon,
						  // -180=-lat, -90=-lon
	    symbol.setHeading(heading);
	    double hypSquare = (latDelta * latDelta) + (lonDelta * lonDelta);
	    // The size is twice the pos-to-posp distance in coordinate units, truncated. For example,
	    // deltas of 3 and 4 give 5, so the size is 10.
	    symbol.setSize((int) (Math.sqrt(hypSquare) * 2));
	}
    }

    void setFilterDataTable(boolean addName, boolean addPos, boolean addPosp,
	    boolean addElps, boolean addCone, boolean addTime, boolean addNote,
	    boolean addMeta) {
	// Cleared first so that fields switched off since the last call do not linger.
	filterDataTable.clear();
	if (addName && (name != null) && !name.isEmpty()) {
	    filterDataTable.put("NAME", getName());
	}
	if (isGeodeticData) {
	    if (addPos && posSet) {
		Table posTable = new Table();
		posTable.put("LAT", posLat);
		posTable.put("LON", posLon);
		posTable.put("ALT", posAlt);
		filterDataTable.put("POS", posTable);
	    }
	    if (addPosp && pospSet) {
		Table pospTable = new Table();
		pospTable.put("LAT", pospLat);
		pospTable.put("LON", pospLon);
		pospTable.put("ALT", pospAlt);
		filterDataTable.put("POSP", pospTable);
	    }
	} else {
	    if (addPos && posSet) {
		Table posTable = new Table();
		posTable.put("X", posLon);
		posTable.put("Y", posLat);
		posTable.put("Z", posAlt);
		filterDataTable.put("POS", posTable);
	    }
	    if (addPosp && pospSet) {
		Table pospTable = new Table();
		pospTable.put("X", pospLon);
		pospTable.put("Y", pospLat);
		pospTable.put("Z", pospAlt);
		filterDataTable.put("POSP", pospTable);
	    }
	}
	if (addElps && elpsSet) {
	    Table elpsTable = new Table();
	    elpsTable.put("MAJOR", elpsSemiMajor);
	    elpsTable.put("MINOR", elpsSemiMinor);
	    elpsTable.put("TILT", elpsTilt);
	    filterDataTable.put("ELPS", elpsTable);
	}
	if (addCone && coneSet) {
	    Table coneTable = new Table();
	    coneTable.put("A", coneA);
	    coneTable.put("B", coneB);
	    coneTable.put("ANGLE", coneAngle);
	    filterDataTable.put("CONE", coneTable);
	}
	// A time of 0 or less is treated as unset here, and also in toXYZTable and toPopupTable.
	if (addTime && (time > 0)) {
	    filterDataTable.put("TIME", time);
	}
	if (addNote && (note != null) && !note.isEmpty()) {
	    filterDataTable.put("NOTE", note);
	}
	// A Table of metadata is merged into the top level with addIfNotPresent rather than nested
	// under METADATA.
	if (addMeta && (metadata != null)) {
	    if (!(metadata instanceof Table)) {
		filterDataTable.put("METADATA", metadata);
	    } else {
		filterDataTable.addIfNotPresent((Table) metadata);
	    }
	}
    }

    /**
     * Filter data table.
     * 
     * @return the table
     */
    public Table getFilterDataTable() {
	return filterDataTable;
    }

    // **************************************************
    // ---- GETTERS for pos, posp, elps, cone, conn ----
    // **************************************************

    /** Sets the cone from Data or an array */
    private void setCone(Object obj) {
	if (obj instanceof Data)
	    obj = toArray(obj, new double[3]);
	if (obj instanceof double[])
	    setCone((double[]) obj);
    }

    /**
     * Stored as 1 or 0, which setConn(Object) reads back as a byte.
     */
    private Data getConnData() {
	return conn ? new Data(1) : new Data(0);
    }

    private Data getConeData() {
	double[] array = { coneA, coneB, coneAngle };
	return new Data(array);
    }

    /** Checks if is hidden. For use when point is hidden from 3D view */
    public boolean isHidden() {
	return hidden;
    }

    // ****************************************************************
    // ---- METHODS -- toTable, fromTable
    // ****************************************************************

    /** Table toTable converts point3D to Table. */
    public Table toTable() {
	// Non-geodetic points use the X/Y/Z form instead, which has no CONN, FLAG or LAYER entries.
	if (!isGeodeticData) {
	    return toXYZTable();
	}
	Table table = new Table();

	if ((name != null) && !name.isEmpty()) {
	    table.put("NAME", getName());
	}
	if ((note != null) && !note.isEmpty()) {
	    table.put("NOTE", note);
	}

	// CONN, POS, CONE, FLAG and TIME are always written here, even when unset, unlike toXYZTable.
	table.put("CONN", getConnData());
	table.put("POS", getPos());
	if (pospSet) {
	    table.put("POSP", getPosp());
	}
	if (elpsSet) {
	    table.put("ELPS", getElpsData());
	}
	if (ellipsoidSet) {
	    table.put("ELLIPSOID", getEllipsoidData());
	}

	table.put("CONE", getConeData());
	table.put("FLAG", getFlagsData());
	table.put("TIME", Time.toString(time, 1, 6));

	if (symbol != null) {
	    table.put("SYMBOL", symbolName);
	}
	if (metadata != null) {
	    table.put("METADATA", metadata);
	}
	if ((layer != null) && (layer.name != null)) {
	    table.put("LAYER", layer.name);
	}

	return table;
    }

    Table toXYZTable() {
	Table table = new Table();

	if ((name != null) && !name.isEmpty()) {
	    table.put("NAME", getName());
	}
	if ((note != null) && !note.isEmpty()) {
	    table.put("NOTE", note);
	}
	Table posTbl = new Table(
		"{X=" + posLon + ",Y=" + posLat + ",Z=" + posAlt + "}");
	table.put("POS", posTbl);
	if (pospSet) {
	    Table pospTbl = new Table(
		    "{X=" + pospLon + ",Y=" + pospLat + ",Z=" + pospAlt + "}");
	    table.put("POSP", pospTbl);
	}

	if (elpsSet) {
	    table.put("ELPS", getElpsData());
	}
	if (ellipsoidSet) {
	    table.put("ELLIPSOID", getEllipsoidData());
	}
	if (coneSet) {
	    table.put("CONE", getConeData());
	}
	if (time > 0) {
	    table.put("TIME", Time.toString(time, 1, 6));
	}
	if (symbol != null) {
	    table.put("SYMBOL", symbolName);
	}
	if (metadata != null) {
	    table.put("METADATA", metadata);
	}
	return table;
    }

    /**
     * Void from Table converts table data to point3D. Apart from POS, only the
     * fields given in the table are used.
     */
    void fromTable(Table tbl) {
	if (tbl.containsKey("NAME")) {
	    setName(tbl.getS("NAME", name));
	}
	if (tbl.containsKey("NOTE")) {
	    setNote(tbl.getS("NOTE", note));
	}
	if (tbl.containsKey("CONN")) {
	    setConn(tbl.getKey("CONN"));
	}
	// Always called, unlike the other fields. A missing POS gives null, which matches no branch of
	// setPos(Object), so the position is left unchanged but the range is still rebuilt below.
	setPos(tbl.getKey("POS"));
	if (tbl.containsKey("POSP")) {
	    setPosp(tbl.getKey("POSP"));
	}
	if (tbl.containsKey("FLAG")) {
	    setFlags(tbl.getKey("FLAG"));
	}
	if (tbl.containsKey("ELLIPSOID")) {
	    // ELLIPSOID is used in preference to ELPSOID when both are present.
	    setEllipsoid(tbl.getKey("ELLIPSOID"));
	} else if (tbl.containsKey("ELPSOID")) {
	    setEllipsoid(tbl.getKey("ELPSOID"));
	}
	if (tbl.containsKey("ELPS")) {
	    setElps(tbl.getKey("ELPS"));
	}

	if (tbl.containsKey("CONE")) {
	    setCone(tbl.getKey("CONE"));
	}

	if (tbl.containsKey("TIME")) {
	    setTime(tbl.getKey("TIME"));
	}
	// When METADATAFIELDS is present but empty, the names passed to the layer are null and
	// metadata becomes an empty Table. The layer must be non-null here.
	if (!tbl.containsKey("METADATA")) { // without METADATA, collect the
					    // fields named in METADATAFIELDS
	    String pipeSeparatedMetaNames = tbl.getS("METADATAFIELDS");
	    if (pipeSeparatedMetaNames != null) {
		String metadataFieldNames[] = ((pipeSeparatedMetaNames == null)
			|| pipeSeparatedMetaNames.isEmpty()) ? null
				: tbl.getS("METADATAFIELDS").split("\\|");

		layer.setMetadataFieldNames(metadataFieldNames);
		metadata = new Table();
		if (metadataFieldNames != null) {
		    for (String field : metadataFieldNames) {
			((Table) metadata).put(field, tbl.getKey(field));
		    }
		}
	    }
	} else {
	    metadata = tbl.getKey("METADATA");
	}
	if (tbl.containsKey("COLOR")) {
	    Object colorValue = tbl.get("COLOR");
	    directColor = MidasColor.getColor(colorValue);
	}

	if (tbl.containsKey("SYMBOL")) {
	    symbolName = tbl.getS("SYMBOL");
	    symbol = Symbol.getSymbol(symbolName);
	    // This tests whether the table has a POSP key, whereas setSymbol tests pospSet, so the two
	    // can disagree when layer.bVec is not -1.
	    if (tbl.containsKey("POSP")) {
		double latDelta = pospLat - posLat;
		double lonDelta = pospLon - posLon;
		double radians = Math.atan2(latDelta, lonDelta); // 1st
								 // quadrant =
								 // +lon+lat,
								 // 2nd =
								 // -lon+lat,
								 // 3rd -lon-lat,
								 // 4th +lon-lat
		double angle = Math.toDegrees(radians); // 0 = +lon, 90 = +lat,
							// -180=-lon,
							// -90=-lat
		float heading = (float) (90 - angle); // 0 = +lat, 90 = +lon,
						      // -180=-lat,
						      // -90=-lon
		symbol.setHeading(heading);
		double hypSquare = (latDelta * latDelta)
			+ (lonDelta * lonDelta);
		symbol.setSize((int) (Math.sqrt(hypSquare) * 2));
	    }
	}

	// Rebuilds the range once more after all fields are applied, since the ellipse or ellipsoid
	// may have been set before posp.
	updateMinMax();
    }

    /**
     * Void toString converts point to Table string.
     * 
     * @return the string
     */
    @Override
    public String toString() {
	return toTable().toString();
    }

    Table toPopupTable() {
	String xlabel, ylabel, zlabel;
	Table table = new Table();

	if ((name != null) && !name.isEmpty()) {
	    table.put("NAME", getName());
	}

	if (isGeodeticData) {
	    table.put("Pos Lat", posLat);
	    table.put("Pos Lon", posLon);
	    table.put("Pos Alt", posAlt);

	    if (pospSet) {
		table.put("Posp Lat", pospLat);
		table.put("Posp Lon", pospLon);
		table.put("Posp Alt", pospAlt);
	    }
	} else {

	    // In the non-geodetic branch the labels come from layer.popupLabels, so a layer is
	    // required. An empty Z or posp label suppresses that value, while pos X and Y are always
	    // written.
	    xlabel = layer.popupLabels.containsKey("POS.X")
		    ? layer.popupLabels.getS("POS.X")
		    : "Pos X";
	    ylabel = layer.popupLabels.containsKey("POS.Y")
		    ? layer.popupLabels.getS("POS.Y")
		    : "Pos Y";
	    zlabel = layer.popupLabels.containsKey("POS.Z")
		    ? layer.popupLabels.getS("POS.Z")
		    : "Pos Z";
	    table.put(xlabel, posLon);
	    table.put(ylabel, posLat);
	    if (!zlabel.isEmpty()) {
		table.put(zlabel, posAlt);
	    }

	    if (pospSet) {
		xlabel = layer.popupLabels.containsKey("POSP.X")
			? layer.popupLabels.getS("POSP.X")
			: "Posp X";
		ylabel = layer.popupLabels.containsKey("POSP.Y")
			? layer.popupLabels.getS("POSP.Y")
			: "Posp Y";
		zlabel = layer.popupLabels.containsKey("POSP.Z")
			? layer.popupLabels.getS("POSP.Z")
			: "Posp Z";

		if (!xlabel.isEmpty()) {
		    table.put(xlabel, pospLon);
		}
		if (!ylabel.isEmpty()) {
		    table.put(ylabel, pospLat);
		}
		if (!zlabel.isEmpty()) {
		    table.put(zlabel, pospAlt);
		}
	    }
	}
	if (elpsSet) {
	    table.put("Ellipse Major", elpsSemiMajor);
	    table.put("Ellipse Minor", elpsSemiMinor);
	    table.put("Ellipse Tilt", elpsTilt);
	}

	if (ellipsoidSet) {
	    table.put("Ellipsoid Axes ENU", getEllipsoidAxes());
	    table.put("Ellipsoid Rotation ENU", getEllipsoidRotation());
	}

	if (coneSet) {
	    table.put("Cone A", coneA);
	    table.put("Cone B", coneB);
	    table.put("Cone Angle", coneAngle);
	}
	if (time > 0) {
	    table.put("Time", Time.toString(time, 1, 6));
	}

	if ((note != null) && !note.isEmpty()) {
	    table.put("Note", note);
	}

	if (metadata != null) {
	    table.put("Metadata", metadata);
	}

	if (layer != null) {
	    if (layer.name != null) {
		table.put("Layer", layer.getName());
	    }
	    if (layer.getGroup() != null) {
		table.put("LayerGroup", layer.getGroup());
	    }
	}

	return table;
    }

    /**
     * Gets the pos lat.
     * 
     * @return the pos lat
     */
    public double getPosLat() {
	return posLat;
    }

    /**
     * Gets the pos lon.
     * 
     * @return the pos lon
     */
    public double getPosLon() {
	return posLon;
    }

    /**
     * Gets the points matching filter.
     * 
     * @param points
     *            the points
     * @param metaFilter
     *            the meta filter
     * @return the points matching filter
     */
    public static List<Point3D> getPointsMatchingFilter(List<Point3D> points,
	    Map<String, PredicateType> metaFilter) {
	List<Point3D> matchingPoints = new ArrayList<Point3D>();

	for (Point3D point : points) {
	    if (passFilterTests(point, metaFilter)) {
		matchingPoints.add(point);
	    }
	}
	return matchingPoints;
    }

    private static boolean passFilterTests(Point3D point,
	    Map<String, PredicateType> metaFilter) {
	// Every key must pass. An empty filter passes every point. This reads filterDataTable, so
	// setFilterDataTable must run first.
	for (String key : metaFilter.keySet()) {
	    boolean passTest = PredicateType.passesFilter(metaFilter, key,
		    point.filterDataTable.get(key));
	    if (!passTest) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Get line points in AOIP x.
     * 
     * @param points
     *            the points
     * @param x
     *            the x
     * @param y
     *            the y
     * @param w
     *            the width
     * @param h
     *            the height
     * @return the list, or null if there are no points
     */
    @InternalUseOnly
    public static List<Point3D> getLinePointsInAOIPix(List<Point3D> points,
	    int x, int y, int w, int h) {
	if (points.isEmpty()) {
	    return null;
	}
	// A negative width or height is flipped into a positive box. For example, x = 100 with w = -20
	// gives px1 = 80, width 20 and px2 = 100.
	int px1 = w > 0 ? x : x + w;
	int width = w > 0 ? w : -w;
	int px2 = px1 + width;
	int py1 = h > 0 ? y : y + h;
	int height = h > 0 ? h : -h;
	int py2 = py1 + height;
	List<Point3D> matchingPoints = new ArrayList<Point3D>();
	Point3D lastPoint = null;
	for (Point3D point : points) {
	    // prep overwrites each point's pixel fields and its hidden flag as a side effect.
	    point.prep(false);
	    // The inequalities are strict, so a point exactly on the box edge counts only through the
	    // segment test.
	    if ((point._ixPos < px2) && (point._ixPos > px1)
		    && (point._iyPos < py2) && (point._iyPos > py1)) {
		// For a connected point outside the box, the segment from the previous point is tested
		// instead. Segments spanning 180 or more degrees of longitude, or 90 or more of latitude,
		// are skipped.
		matchingPoints.add(point);
	    } else if (point.conn && (lastPoint != null)
		    && (Math.abs(point.posLon - lastPoint.posLon) < 180)
		    && (Math.abs(point.posLat - lastPoint.posLat) < 90)) {
		Rectangle selBox = new Rectangle(px1, py1, width, height);
		Line2D line = new Line2D.Double(lastPoint._ixPos,
			lastPoint._iyPos, point._ixPos, point._iyPos);
		if (line.intersects(selBox)) {
		    matchingPoints.add(point);
		}
	    }
	    // lastPoint advances on every point, matched or not, so each segment joins consecutive
	    // list entries.
	    lastPoint = point;
	}
	return matchingPoints;
    }

    /**
     * Gets the points inside the area of interest, or connected by a line
     * crossing it.
     * 
     * @param points
     *            the points
     * @param x
     *            the x coordinate of the area of interest in pixels
     * @param y
     *            the y coordinate of the area of interest in pixels
     * @param w
     *            the width of the area of interest in pixels
     * @param h
     *            the height of the area of interest in pixels
     * @return the list, or null if there are no points
     */
    @InternalUseOnly
    public static List<Point3D> getLinePointsInAOI(List<Point3D> points, int x,
	    int y, int w, int h) {
	if (points.isEmpty()) {
	    return null;
	}
	int px1 = w > 0 ? x : x + w;
	int width = w > 0 ? w : -w;
	int px2 = px1 + width;
	int py1 = h > 0 ? y : y + h;
	int height = h > 0 ? h : -h;

	int py2 = py1 + height;
	List<Point3D> matchingPoints = new ArrayList<Point3D>();
	Point3D lastPoint = null;
	double lastPointDPix_x = 0;
	double lastPointDPix_y = 0;
	// The viewer comes from the first point, so every point is assumed to share its plot. Unlike
	// the pixel variant, the points' own fields are not changed.
	View view = points.get(0).MP.viewer;
	DPix dPix = new DPix(1, 0);
	for (Point3D point : points) {
	    view.rwc2dpix(point.coords, dPix);
	    if ((dPix.x[0] < px2) && (dPix.x[0] > px1) && (dPix.y[0] < py2)
		    && (dPix.y[0] > py1)) {
		matchingPoints.add(point);
	    } else if (point.conn && (lastPoint != null)
		    && (Math.abs(point.posLon - lastPoint.posLon) < 180)
		    && (Math.abs(point.posLat - lastPoint.posLat) < 90)) {
		Rectangle selBox = new Rectangle(px1, py1, width, height);
		Line2D line = new Line2D.Double(lastPointDPix_x,
			lastPointDPix_y, dPix.x[0], dPix.y[0]);
		if (line.intersects(selBox)) {
		    matchingPoints.add(point);
		}
	    }
	    lastPoint = point;
	    // The previous point's coordinates are copied out, because dPix is reused and the next
	    // conversion overwrites it.
	    lastPointDPix_x = dPix.x[0];
	    lastPointDPix_y = dPix.y[0];
	}
	return matchingPoints;
    }

    /**
     * Gets the distinct string values of a table key over the points.
     */
    @InternalUseOnly
    public static String[] getAttributeSet(List<Point3D> points, String key) {
	Set<String> attributeSet = new HashSet<String>();
	for (Point3D point : points) {
	    // Builds the full table for every point, so the keys are those written by toTable or
	    // toXYZTable.
	    Object objVal = point.toTable().get(key);
	    if (objVal != null) {
		String value = objVal.toString();
		attributeSet.add(value);
	    }
	}
	// A HashSet is used, so the order of the returned values is unspecified.
	return attributeSet.toArray(new String[attributeSet.size()]);
    }

    /**
     * Gets the distinct substrings of a table key's values over the points.
     */
    @InternalUseOnly
    public static String[] getAttributeSet(List<Point3D> points, String key,
	    int startIdx, int endIdx) {
	Set<String> attributeSet = new HashSet<String>();
	for (Point3D point : points) {
	    Object objVal = point.toTable().get(key);
	    if (objVal != null) {
		String value = objVal.toString();
		// A negative startIdx keeps the whole value, and an endIdx not above startIdx takes the
		// rest of the string. A value shorter than the indexes throws
		// StringIndexOutOfBoundsException.
		if (startIdx >= 0) {
		    if (endIdx > startIdx) {
			value = value.substring(startIdx, endIdx);
		    } else {
			value = value.substring(startIdx);
		    }
		}
		attributeSet.add(value);
	    }
	}
	return attributeSet.toArray(new String[attributeSet.size()]);
    }

}
