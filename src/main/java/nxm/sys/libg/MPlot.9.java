package nxm.sys.libg;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.Drawable;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.MidasColor;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.FileName;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;

public class MPlot extends MWindow implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver, MouseWheelListener {

	@InternalUseOnly("since 3.3.1")
	public int view = 0;

	@InternalUseOnly("since 3.3.1")
	public int scale = 0;

	@Deprecated
	public int options = 0;
	@SuppressWarnings("WeakerAccess")
	public double rx1, rx2, ry1, ry2, rz1, rz2;
	public double orx1, orx2, ory1, ory2, orz1, orz2;
	@Deprecated
	public double frx1, frx2, fry1, fry2, frz1, frz2;
	private double minRange = 50.0;
	private double maxRange = 100.0;
	private boolean zoomKeep = false;
	@InternalUseOnly
	public Table outerLimits;
	@InternalUseOnly
	public Table viewLimits;
	private Line lastLine;
	private Color lastColor;
	private Layer baseLayer;
	private double[] rstk = new double[105];
	private Image[] images = new Image[16];
	private Image dbimage;

	@InternalUseOnly("since 3.5.1")
	public KeyVector layers;    // All layers managed by the plot
	@InternalUseOnly("since 3.5.1")
	public KeyVector features;   // All features managed by the plot
	private boolean needRefresh;
	private boolean unitsInit = false;
	private double axisBuffer = 1e-12;

	private int level;
	private int lastLevel;

	static int LONGITUDE_DEFAULT_MAX = 180;
	static int LONGITUDE_CONTINUOUS_MIN = -180;
	public static int LONGITUDE_RANGE = 360;
	private FeatureGroupMap featureGroups;

	Feature elasticFeature = null;
	Color elasticColor = Color.white;
	private boolean elasticFeatureSelected = false;
	private ResizeBox.Handle elasticHandle = ResizeBox.Handle.NONE;

	private LayerDrawable layerDrawable = null;

	private double llc_orx1 = LONGITUDE_DEFAULT_MAX;
	private double llc_orx2 = LONGITUDE_DEFAULT_MIN;
	
	private int wmsLayerCnt=0;
	
	public void addLayer(String name, Layer layer) {
		layer.setName(name.toUpperCase());
		addLayer(layer);
	}

	public void addLayer(Layer layer) {
		layer.setMPlot(this);
		if (layerDrawable == null && layer instanceof LayerDrawable) {
			layerDrawable = (LayerDrawable) layer;
		}
		String parentName = layer.getGroup();

		// A grouped layer goes inside its parent drawable, not the top-level layers, when the
		// parent is already registered. Otherwise it falls back to top level.
		if (parentName != null && !parentName.isEmpty()) {
			LayerDrawable parent = (LayerDrawable) layers.get(parentName);
			if (parent != null) {
				parent.addDrawable(layer);
				if (baseLayer == null) layer.makeBaseLayer();
			} else {
				addToLayersArray(layer);
			}
		} else {
			addToLayersArray(layer);
		}
		if (!zoomKeep) reset(-1);
		// Units are taken once, from the first base layer that arrives.
		if (!unitsInit && layer.isBaseLayer()) {
			setXYZUnits(layer.getXUnits(), layer.getYUnits(), layer.getZUnits(), true);
			unitsInit = true;
		}
	}

	private void addToLayersArray(Layer lay) {
		layers.put(lay.name, lay);
		if(lay.getClassName().equals("LayerWMS"))
			wmsLayerCnt++;
		if ((baseLayer == null) || (baseLayer != null && baseLayer.name.equals(lay.name))) {
			// A layer becomes the base layer only once at least two layers exist, so the first
			// layer added never becomes base here. This matches findRange skipping layer 0.
			if (layers.size() >= 2) lay.makeBaseLayer();
		}
	}

	public void removeLayer(String name) {
		if (name == null) return;
		String nameUC = name.toUpperCase();
		// The GRID layer cannot be removed.
		if (nameUC.equals("GRID")) return;
		Layer lay = (Layer) layers.get(nameUC);
		// The upper-case name is tried first, then the name exactly as given.
		if (lay == null) {
			lay = (Layer) layers.get(name);// check case sensitive option
		} else {
			name = nameUC;
		}
		// Archived frames are released before the layer is closed, while it is still known to be
		// the base layer.
		if (lay != null && lay.isBaseLayer()) {
			nullArchivedFrames();
		}
		if (lay != null) {
			if("LayerWMS".equals(lay.getClassName()))
				wmsLayerCnt--;
			lay.close();
		}
		if (lay != null && lay.isBaseLayer()) {
			baseLayer = null;
		}
		layers.remove(name);
		if (!zoomKeep) reset(-1);
	}

	@InternalUseOnly
	public void setElasticFeature(Feature feature) {
		// A feature not yet registered is added first. Selection and handle state are cleared
		// either way.
		if (feature != null && features.findKey(feature.getName()) == -1) {
			addFeature(feature);
		}

		elasticFeature = feature;
		elasticFeatureSelected = false;
		this.elasticHandle = ResizeBox.Handle.NONE;
		this.needRefresh = true;

	}

	@InternalUseOnly
	public void clearElasticFeature() {
		this.elasticFeature = null;
		elasticFeatureSelected = false;
		this.elasticHandle = ResizeBox.Handle.NONE;
		this.needRefresh = true;
	}

	@InternalUseOnly
	public void setElasticColor(Object color) {
		this.elasticColor = MidasColor.getColor(color);
	}

	public void addFeature(String name, Feature feature) {
		feature.setName(name.toUpperCase());
		addFeature(feature);
	}

	public void addFeature(Feature feature) {
		Layer featLayer = feature.getLayer();
		if (featLayer == null) {
			String layerName = feature.getLayerName();
			if (layerName != null && !layerName.isEmpty()) {
				Layer lay = (Layer) layers.get(layerName);
				feature.setLayer(lay);
				featLayer = feature.getLayer();
			}
		}
		// Features on a layer that supports features are kept by that layer, not in the plot's
		// features table.
		if ((featLayer != null) && (featLayer.layFeaturesSupport == true)) {
			featLayer.addToLayerFeatures(feature);
			feature.setPlot(this);
		} else {
			Layer lay = getBaseLayer();
			int frames; // frame size of the base layer
			PlotFile pf = null;
			if (lay != null) {
				pf = lay.pf;
			}
			double elems; // variable to hold # of elements in the base layer
			if (lay != null) {
				// warn for a data feature when the frame size is less than the number of elements
				if ((lay.typeClass == 1) && (feature.isType(2)) && (pf != null) && (getOption(2048)) && (lay.frame < lay.pf.getSize())) {
					elems = lay.pf.getSize();
					frames = lay.frame;
					Shell.warning("FrameSize=" + frames + " and No. of Elements=" + elems + ". When using '/ALL' switch, Data Features on Layer 1D plots do not display" + " if frame size is less than number of elements in file. Use '/FS=' to increase frame size greater than " + elems + ", if possible.");
				}
			}
			feature.setPlot(this);
			features.put(feature.getName().toUpperCase(), feature);
		}
		needRefresh = true;
	}


	public void addFeatureToGroup(Feature feature) {
		String groupName = feature.getGroup();
		// A feature without a group name is only warned about and is not grouped.
		if (groupName == null){
			Shell.warning("Feature need group name to added to FeatureGroup "+feature.toString());
		}else if(featureGroups.get(feature.getGroup()) != null){
			featureGroups.addFeatureToGroup(feature, featureGroups.get(feature.getGroup()));
		}else {
			featureGroups.addFeatureToGroup(feature, new FeatureGroup(feature));
		}
	}
	
	@InternalUseOnly
	public void moveFeatureToGroup(String oldGroup, Feature feature){
		featureGroups.moveFeatureToGroup(oldGroup, feature);
	}
	
	@InternalUseOnly
	public void moveAllFeatures(String oldGroup, String newGroup){
		featureGroups.moveAllFeatures(oldGroup, newGroup);
	}
	
	@InternalUseOnly
	public FeatureGroupMap getFeatureGroups() {
		return featureGroups;
	}
	
	public void addFeature(Table tfeats) {
		Table.Iterator ti = tfeats.iterator();
		for (int i = 0; i < ti.size; i++) {
			addFeature((Feature) ti.values[i]);
		}
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	public void removeFeature(String name) {
		// name must not be null. An unknown name returns without a refresh.
		name = name.toUpperCase();
		Feature feature = (Feature) features.get(name);
		if (feature == null) return;
		String groupName = feature.getGroup();
		if (groupName != null && !groupName.isEmpty()) {
			FeatureGroup fg = featureGroups.get(groupName);
			if (fg != null) {
				fg.removeFeature(feature);
				// A group left empty is removed with its last feature.
				if (fg.getSize() == 0) {
					featureGroups.removeFeatureGroup(groupName);
				}
			}
		}
		features.remove(name);
		refresh();
	}

	public void removeAllFeatures() {
		features.clear();
		featureGroups.clear();
		refresh();
	}


	public void loadFeatures(String filename) {
		FileName fnFilename = new FileName(filename, FileName.FNCase.KeepCase);
		TextFile tf = new TextFile(fnFilename);
		Table t = new Table();
		t.fromTextFile(tf);
		loadFeatures(t);
	}

	public void loadFeatures(Table table) {
		Table ft;
		Table.Iterator ti = table.iterator();
		for (int i = 0; i < ti.size; i++) {
			ft = Convert.o2t(ti.values[i]);
			Feature f = new Feature(ft);
			addFeature(f);
		}
	}

	public void saveFeatures(String filename) {
		// The .tbl extension is added only when the name contains no '.' anywhere.
		if (filename.indexOf('.') < 0) filename += ".tbl";
		Table ft = new Table();
		Feature f;
		for (int i = 0; i < features.size(); i++) {
			f = (Feature) features.get(i);
			ft.put(f.getName(), f.toTable());
		}
		FileName fnFilename = new FileName(filename, FileName.FNCase.KeepCase);
		TextFile tf = new TextFile(fnFilename);
		ft.toTextFile(tf);
		Shell.info("Saved FEATURES to: " + tf.getURL());

	}

	public void reset(int n) {
		boolean unzooming = level < lastLevel;
		// A negative n drops every cached image. When unzooming, the slots above the new level up
		// to lastLevel are dropped. Otherwise only slot n is dropped. Slots are indexed by level,
		// so levels must stay below images.length.
		if (n < 0) {
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
			}
		} else if (unzooming) {
			for (int i = lastLevel; i > level; i--) {
				images[i] = null;
			}
		} else {
			images[n] = null;
		}
		dbimage = null;
		if (unzooming && n >= 0 && images[n] != null) {
		}
	}

	public void resetForRefresh() {
		// When options bit 1 is clear, every layer except layer 0 is reset.
		if ((options & 1) == 0) {
			for (int i = 1; i < layers.size(); i++) {
				Layer lay = (Layer) layers.get(i);
				lay.reset();
			}
		}
	}

	boolean doDraw(Drawable d, int drawmode, int flags) {
		if (d == null) return false;

		int en = d.getEnable();
		boolean doit;
		boolean inbs;
		if ((en & 1) == 0) {
			if ((flags & 1) != 0) {
				d.clearNeedRefresh();
			}
			return false;
		}
		doit = true;
		// A drawable is "in bs" only when both options bit 1 and its own enable bit 4 are set.
		// Flag 2 keeps only those drawables, and flag 4 excludes them.
		inbs = ((options & 1) != 0) && ((en & 4) != 0);
		if ((flags & 2) != 0) doit = inbs;
		if ((flags & 4) != 0) doit = !inbs;
		// Flag 8 draws even when the filter rejected the drawable, but the return value still
		// reports the filter result.
		if (((flags & 1) != 0) && (doit || ((flags & 8) != 0))) {
			lastColor = null;
			lastLine = null;
			if (drawmode == 0) d.reset();
			d.draw(drawmode);
		}

		return doit;
	}


	public void findRange() {
		// the first layer is skipped unless it is the only one
		int istart = 1;
		int numLayers = layers.size();
		if ((view == 13) || (numLayers == 1)) {
			istart = 0;
		}
		for (int i = istart; i < numLayers; i++) {
			Layer layer = (Layer) layers.get(i);
			if (doDraw(layer, 0, 0)) {
				layer.rescale();
				if (i == istart) {
					orx1 = layer.x1;
					orx2 = layer.x2;
					ory1 = layer.y1;
					ory2 = layer.y2;
					orz1 = layer.z1;
					orz2 = layer.z2;
				} else {
					if (layer.x1 < orx1) orx1 = layer.x1;
					if (layer.x2 > orx2) orx2 = layer.x2;
					if (layer.y1 < ory1) ory1 = layer.y1;
					if (layer.y2 > ory2) ory2 = layer.y2;
					if (layer.z1 < orz1) orz1 = layer.z1;
					if (layer.z2 > orz2) orz2 = layer.z2;
				}
				layer.findFullRange();
				if (i == istart) {
					frx1 = layer.fx1;
					frx2 = layer.fx2;
					fry1 = layer.fy1;
					fry2 = layer.fy2;
					frz1 = layer.fz1;
					frz2 = layer.fz2;
				} else {
					if (layer.fx1 < frx1) frx1 = layer.fx1;
					if (layer.fx2 > frx2) frx2 = layer.fx2;
					if (layer.fy1 < fry1) fry1 = layer.fy1;
					if (layer.fy2 > fry2) fry2 = layer.fy2;
					if (layer.fz1 < frz1) frz1 = layer.fz1;
					if (layer.fz2 > frz2) frz2 = layer.fz2;
				}
				// With option 0x800 the outer range follows the full range accumulated so far, not
				// each layer's current range.
				if ((options & 0x800) != 0) {
					orx1 = frx1;
					orx2 = frx2;
					ory1 = fry1;
					ory2 = fry2;
					orz1 = frz1;
					orz2 = frz2;
				}
			}
		}
		if (view == 10) {
			// View 10 uses a square range centred on zero, sized by the larger magnitude of the Y
			// limits.
			double r = Math.max(Math.abs(ory1), Math.abs(ory2));
			orx1 = -r;
			orx2 = r;
			ory1 = -r;
			ory2 = r;
		}
	}


	public void useRange() {
		if (view == 13) {
			rx1 = -1.2;
			rx2 = 1.2;
			ry1 = -1.2;
			ry2 = 1.2;
			frx1 = rx1;
			frx2 = rx2;
			fry1 = ry1;
			fry2 = ry2;
		} else if (is3DView()) {
			double h = (view == 15) ? 2.5 : 1.2;
			h = -h;
			rz1 = ry1 = rx1 = h;
			h = -h;
			rz2 = ry2 = rx2 = h;
			if (orz1 <= 0 && orz2 >= 0) {
				double z = Math.max(orz2, -orz1);
				orz1 = -z;
				orz2 = z;
			}
			frx1 = rx1;
			frx2 = rx2;
			fry1 = ry1;
			fry2 = ry2;
			frz1 = rz1;
			frz2 = rz2;

		} else {
			rx1 = orx1;
			rx2 = orx2;
			if (rx1 == rx2) {
				// Equal bounds are widened by the float ULP rounded up to a whole number, so the
				// pad is at least 1. For example, 100 becomes 99..101 and 1e9 gets a pad of 64.
				double xUlp = Math.ceil(Math.ulp((float) rx1));
				rx1 = rx1 - xUlp;
				rx2 = rx2 + xUlp;
			}
			ry1 = ory1;
			ry2 = ory2;
			if (ry1 == ry2) {
				double yUlp = Math.ceil(Math.ulp((float) ry1));
				ry1 = ry1 - yUlp;
				ry2 = ry2 + yUlp;
			}
			rz1 = orz1;
			rz2 = orz2;
			if (rz1 == rz2) {
				double zUlp = Math.ceil(Math.ulp((float) rz1));
				rz1 = rz1 - zUlp;
				rz2 = rz2 + zUlp;
			}
			// Bits 0x8 and 0x4 together clamp the Y span to between minRange and maxRange, keeping
			// ry2 fixed. 0x8 alone forces the span to maxRange below ry2. 0x4 alone forces it to
			// minRange above ry1.
			if ((scale & 0xc) == 12) {
				if (ry2 - ry1 > maxRange) {
					ry1 = ry2 - maxRange;
				}
				if (ry2 - ry1 < minRange) {
					ry1 = ry2 - minRange;
				}
			} else if ((scale & 0xc) == 8) {
				ry1 = ry2 - maxRange;
			} else if ((scale & 0xc) == 4) {
				ry2 = ry1 + minRange;
			}
			if ((scale & 0x20) != 0) {
				rz1 = rz2 - maxRange;
			}
			if ((scale & 0x10) != 0) {
				rz2 = rz1 + minRange;
			}
		}

		//Margins
		rx1 = rx1 - axisBuffer;
		rx2 = rx2 + axisBuffer;

		// keep the longitude range within its bounds
		if (view == 14) {
			// rx1 already includes axisBuffer here, so the shift covers the buffer too. For
			// example, orx1=-200 and orx2=100 shifts by about 20, giving rx1=-180 and
			// rx2=max(120,180)=180.
			if (orx1 < LONGITUDE_CONTINUOUS_MIN) {
				double invalidShift = (LONGITUDE_CONTINUOUS_MIN - rx1);
				rx1 = orx1 = LONGITUDE_CONTINUOUS_MIN;
				rx2 = orx2 = Math.max(rx2 + invalidShift, LONGITUDE_DEFAULT_MAX);
			}
			// Spans wider than LONGITUDE_RANGE are trimmed from the low end, so orx2 is kept.
			if (orx2 - orx1 > LONGITUDE_RANGE) {
				rx1 = orx1 = orx2 - LONGITUDE_RANGE;
			}
		}

		ry1 = ry1 - axisBuffer;
		ry2 = ry2 + axisBuffer;

		// The first six stack entries hold the base view range, which includes the axis margins.
		rstk[0] = rx1;
		rstk[1] = rx2;
		rstk[2] = ry1;
		rstk[3] = ry2;
		rstk[4] = rz1;
		rstk[5] = rz2;
		setup();
	}

	public void applyUserBounds(String type){
		if(type!=null) type = type.toUpperCase();
		boolean changedView = false;
		boolean changedOuter = false;
		// A null type or "ALL" applies both tables, "OUTER" applies outer limits only, and any
		// type starting with "VIEW" applies view limits only. A key that is absent leaves its
		// bound untouched.
		if(type==null || type.equals("ALL") || type.equals("OUTER")){
			if(outerLimits.containsKey("X1")) {
				double tmp = outerLimits.getD("X1");
				if(tmp!=orx1){
					orx1 = tmp;
					changedOuter = true;
					// In view 14 an outer X limit is also written to the range stack and the
					// longitude copies.
					if (view == 14){
						rstk[0] = llc_orx1 = orx1;
					}
				}
			}
			if(outerLimits.containsKey("X2")) {
				double tmp = outerLimits.getD("X2");
				if(tmp!=orx2){
					orx2 = tmp;
					changedOuter = true;
					if (view == 14){
						rstk[1] = orx2;
						rstk[1] = llc_orx2 = orx2;
					}
				}
			}
			if(outerLimits.containsKey("Y1")) {
				double tmp = outerLimits.getD("Y1");
				if(tmp!=ory1){
					ory1 = tmp;
					changedOuter = true;
				}
			}
			if(outerLimits.containsKey("Y2")) {
				double tmp = outerLimits.getD("Y2");
				if(tmp!=ory2){
					ory2 = tmp;
					changedOuter = true;
				}
			}
			if(outerLimits.containsKey("Z1")) {
				double tmp = outerLimits.getD("Z1");
				if(tmp!=orz1){
					orz1 = tmp;
					changedOuter = true;
				}
			}
			if(outerLimits.containsKey("Z2")) {
				double tmp = outerLimits.getD("Z2");
				if(tmp!=orz2){
					orz2 = tmp;
					changedOuter = true;
				}
			}
		}
		if(type==null || type.equals("ALL") || type.startsWith("VIEW")){
			if(viewLimits.containsKey("X1")) {
				double tmp = viewLimits.getD("X1");
				if(tmp!=rx1){
					rx1 = tmp;
					changedView = true;
				}
			}
			if(viewLimits.containsKey("X2")) {
				double tmp = viewLimits.getD("X2");
				if(tmp!=rx2){
					rx2 = tmp;
					changedView = true;
				}
			}
			if(viewLimits.containsKey("Y1")) {
				double tmp = viewLimits.getD("Y1");
				if(tmp!=ry1){
					ry1 = tmp;
					changedView = true;
				}
			}
			if(viewLimits.containsKey("Y2")) {
				double tmp = viewLimits.getD("Y2");
				if(tmp!=ry2){
					ry2 = tmp;
					changedView = true;
				}
			}
			if(viewLimits.containsKey("Z1")) {
				double tmp = viewLimits.getD("Z1");
				if(tmp!=rz1){
					rz1 = tmp;
					changedView = true;
				}
			}
			if(viewLimits.containsKey("Z2")) {
				double tmp = viewLimits.getD("Z2");
				if(tmp!=rz2){
					rz2 = tmp;
					changedView = true;
				}
			}
		}
		// Setup and refresh run only when at least one bound actually changed value.
		if(changedView || changedOuter){
			checkBounds(changedView, changedOuter);
			if(viewLimits != null && !viewLimits.isEmpty()){
				checkNeedTreatAsZoom();
			}
			setup();
			refresh();
		}
	}
	private void checkBounds(boolean warnView, boolean warnOuter){
		checkBounds("RX", warnView);
		checkBounds("RY", warnView);
		checkBounds("ORX", warnOuter);
		checkBounds("ORY", warnOuter);
	}
	private void checkBounds(String dim, boolean warn){
		double offset = 0.01; //1%
		if(dim.equals("RX") && rx1 == rx2){
			if(warn) Shell.warning("View X Min and X Max both set to ["+rx1+"]. Adding 1% of X value to Min and Max.");
			// The pad is 1% of the value, with a floor of 1e-12. For example, 200 becomes
			// 198..202. For zero or negative values only the 1e-12 floor applies, so -50 moves by
			// just 1e-12 on each side.
			rx1 = rx1 - Math.max(1e-12, rx1*offset);
			rx2 = rx2 + Math.max(1e-12, rx2*offset);
		}
		if(dim.equals("RY") && ry1 == ry2){
			if(warn) Shell.warning("View Y Min and Y Max both set to ["+ry1+"]. Adding 1% of Y value to Min and Max.");
			ry1 = ry1 - Math.max(1e-12, ry1*offset);
			ry2 = ry2 + Math.max(1e-12, ry2*offset);
		}
		if(dim.equals("ORX") && orx1 == orx2){
			if(warn) Shell.warning("X Min and X Max both set to ["+orx1+"]. Adding 1% of X value to Min and Max.");
			orx1 = orx1 - Math.max(1e-12, orx1*offset);
			orx2 = orx2 + Math.max(1e-12, orx2*offset);
		}
		if(dim.equals("ORY") && ory1 == ory2){
			if(warn) Shell.warning("Y Min and Y Max both set to ["+ory1+"]. Adding 1% of Y value to Min and Max.");
			ory1 = ory1 - Math.max(1e-12, ory1*offset);
			ory2 = ory2 + Math.max(1e-12, ory2*offset);
		}
	}
}
