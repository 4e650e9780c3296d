/*
 * Collects GeoJSON geometries into three lists (points, line strings, polygons) and renders them
 * as text or as Table trees. The package-private add methods build each feature, and the feature
 * constructor also registers it with its GeoJSONGroup when one is given, so that feature is
 * reachable from both a list here and its group. Each feature keeps its coordinates as one flat
 * double array cut into elements of atomsPerElem values, which the string renderers rely on.
 * GeoJSONGroup.toTable fetches each member's table under the member's class simple name and
 * re-keys it by the last character of the member's name.
 */
package nxm.sys.lib;

import java.util.ArrayList;
import java.util.Map;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MapKBT;

@InternalUseOnly("Experimental Prototype in NeXtMidas 4.1.3")
public class GeoJSONObjects {
	private ArrayList<GeoJSONPoint> points = new ArrayList<GeoJSONPoint>();
	private ArrayList<GeoJSONPolygon> polygons = new ArrayList<GeoJSONPolygon>();
	private ArrayList<GeoJSONLineString> lineStrings = new ArrayList<GeoJSONLineString>();

	public void addGeoJSONObject(Object obj) {

	}

	/**
	 * The feature types are inner classes, so each one built here is tied to this GeoJSONObjects
	 * instance as its enclosing object.
	 */
	void addGeoJSONPoint(String name, double[] coordsPoint,
			int atomsPerElem, @SuppressWarnings("rawtypes") Map properties, GeoJSONGroup group) {
		points.add(new GeoJSONPoint(name, coordsPoint, atomsPerElem, properties, group));
	}

	void addGeoJSONLineString(String name, double[] coordsLineString,
			int atomsPerElem, @SuppressWarnings("rawtypes") Map properties, GeoJSONGroup group) {
		lineStrings.add(new GeoJSONLineString(name, coordsLineString, atomsPerElem, properties, group));
	}

	void addGeoJSONPolygon(String name, double[] outerCoordsPoly,
			int atomsPerElem, @SuppressWarnings("rawtypes") Map properties, GeoJSONGroup group) {
		polygons.add(new GeoJSONPolygon(name, outerCoordsPoly, atomsPerElem, properties, group));
	}

	void addGeoJSONPolygon(String name, double[] outerCoordsPoly,
			double[][] innerCoordsPoly, int atomsPerElem,
			@SuppressWarnings("rawtypes") Map properties, GeoJSONGroup group) {
		polygons.add(new GeoJSONPolygon(name, outerCoordsPoly, innerCoordsPoly, atomsPerElem, properties, group));
	}
	
	@InternalUseOnly 
	public ArrayList<GeoJSONPoint> getGeoJSONPoints() {
		// Returns the live list rather than a copy, so a caller's changes show up in this object's
		// toString.
		return points;
	}
	
	@InternalUseOnly
	public ArrayList<GeoJSONLineString> getGeoJSONLineStrings() {
		return lineStrings;
	}
	
	@InternalUseOnly
	public ArrayList<GeoJSONPolygon> getGeoJSONPolygons() {
		return polygons;
	}

	@Override
	public String toString() {
		// Output lists all points, then polygons, then line strings, one per line; with no
		// features it is the empty string.
		StringBuilder out = new StringBuilder();
		for(GeoJSONPoint pt : points)
			out.append(pt).append("\n");
		for(GeoJSONPolygon poly : polygons) 
			out.append(poly).append("\n");
		for(GeoJSONLineString lineStr : lineStrings)  
			out.append(lineStr).append("\n");
		return out.toString();
	}
	
	@InternalUseOnly
	public class GeoJSONObject {
		String name;
		
		public String getName() {
			return name;
		}
		
		public Table toTable() {
			// The base table is keyed by the literal GeoJSONObject, not by the runtime class name
			// as in GeoJSONFeature.toTable.
			return new Table("{GeoJSONObject={name=" + name + "}}");
		}
	}

	@InternalUseOnly
	public class GeoJSONFeature extends GeoJSONObject {
		@SuppressWarnings("rawtypes")
		Map properties;
		/**
		 * Flat layout, e.g. two 2-D positions are stored as {x1,y1,x2,y2} with atomsPerElem 2.
		 */
		double[] coords;
		int atomsPerElem;
		GeoJSONGroup group;
		
		public GeoJSONFeature() {
			name = "";
			// Only this constructor guarantees a non-null map; the other stores whatever map it is
			// passed, null included.
			properties = MapKBT.newMap(); // Empty but non-null 
		}
		
		public GeoJSONFeature(String name, double[] flatCoords,
				int atomsPerElem, @SuppressWarnings("rawtypes") Map properties,
				GeoJSONGroup group) {
			this.name = name;
			this.coords = flatCoords;
			this.atomsPerElem = atomsPerElem;
			this.properties = properties;
			this.group = group;
			// Joining the group here means subclass constructors join it before their own fields,
			// such as polygon fill, are set.
			if(group != null)
				group.add(this);
		}
		
		public int getAtomsPerElem() {
			return atomsPerElem;
		}

		public double[] getCoords() {
			return coords;
		}
		
		public double[] getCoords3D() {
			// A 2-value array gets a new array with z = 0, e.g. {1.5,2.5} gives {1.5,2.5,0.0}; a
			// 3-value array is returned as is, not copied.
			if(coords.length == 3)
				return coords;
			else
				return new double[]{coords[0], coords[1], 0.0};
		}

		public GeoJSONGroup getGroup() {
			return group;
		}

		public @SuppressWarnings("rawtypes") Map getProperties() {
			return properties;
		}

		String getCoordsAsString(double [] coords, int atomsPerElem) {
			StringBuilder stb = new StringBuilder("[");
			// Integer division, so trailing values that do not fill a whole element are not
			// printed. Trace: {1,2,3,4} with 2 atoms gives "[[1.0,2.0],[3.0,4.0]]"; {1,2} gives
			// "[1.0,2.0]" because a single element gets no inner brackets.
			int coorGroups = coords.length / atomsPerElem;
			boolean multCoordGroups = coorGroups > 1;
			int coordIdx = 0;
			for(int cg=0; cg < coorGroups; cg++) {
				if(multCoordGroups)
					stb.append("[");
				for(int atom=0; atom < atomsPerElem; atom++)
					stb.append(coords[coordIdx++] + ",");
				// Drops the comma after the element's last value.
				stb.replace(stb.length()-1, stb.length(),"");
				if(multCoordGroups)
					stb.append("]");
				stb.append(",");
			}
			// Turns the comma after the final element into the closing bracket.
			stb.replace(stb.length()-1, stb.length(),"]");
			return stb.toString();
		}
		
		String infoString() {
			return "name=" + name + ",coords=" + "\""+
					getCoordsAsString(coords,atomsPerElem)+"\"";
		}
		
		@Override
		public String toString() {
			String stringRep = getClass().getSimpleName()  + " " + infoString();
			return stringRep;
		}
		
		@Override
		public Table toTable() {
			// The key is the class simple name, which GeoJSONGroup.toTable uses to pull the inner
			// table back out.
			Table featureTable = new Table("{"+getClass().getSimpleName()+"={"+infoString()+"}}",
					65);
			return featureTable;	
		}

		
	}

	@InternalUseOnly
	public class GeoJSONPoint extends GeoJSONFeature {

		public GeoJSONPoint() {
			super();
			// A default point holds three zeros.
			coords = new double[3];
		}

		public GeoJSONPoint(String name, double[] flatCoordArray,
				int rankAtomicElem, @SuppressWarnings("rawtypes") Map properties, GeoJSONGroup group) {
			super(name, flatCoordArray, rankAtomicElem, properties, group);
		}

	}
	
	@InternalUseOnly
	public class GeoJSONLineString extends GeoJSONFeature {

		public GeoJSONLineString(String name, double[] flatCoords,
				int atomsPerElem, @SuppressWarnings("rawtypes") Map properties, GeoJSONGroup group) {
			super(name, flatCoords, atomsPerElem, properties, group);
			
		}
		
	}
	
	@InternalUseOnly
	public class GeoJSONPolygon extends GeoJSONFeature {
		private double[][] innerCoords = null;
		private boolean fill = false;
		
		public GeoJSONPolygon() {
			super();
		}

		public GeoJSONPolygon(String name,
				double[] outerCoords, int atomsPerElem,
				@SuppressWarnings("rawtypes") Map properties, GeoJSONGroup group) {
			super(name, outerCoords, atomsPerElem, properties, group);
			// fill comes from the "fill" property through Convert.o2z and stays false when
			// properties is null.
			if(properties != null)
				fill = Convert.o2z(properties.get("fill"));
		}

		public GeoJSONPolygon(String name,
				double[] outerCoords, double[][] innerCoords, int atomsPerElem,
				@SuppressWarnings("rawtypes") Map properties, GeoJSONGroup group) {
			this(name, outerCoords, atomsPerElem, properties, group);
			// Each inner ring is its own flat array, read with the same atomsPerElem as the outer
			// boundary.
			this.innerCoords = innerCoords;
			if(properties != null)
				fill = Convert.o2z(properties.get("fill"));
		}
		
		public double[] getOuterBoundary() {
			return getCoords();
		}
		
		public double[][] getInnerBoundaries() {
			return innerCoords;
		}
		
		public boolean getFill() {
			return fill;
		}
		
		private String getInnerCoordsAsString() {
			StringBuilder stb = new StringBuilder("[");
			// Each ring is rendered by getCoordsAsString; the rings are joined by commas and the
			// last comma becomes the closing bracket.
			for(double[] elem : innerCoords) {
				stb.append(getCoordsAsString(elem,atomsPerElem)).append(",");
			}
			stb.replace(stb.length()-1, stb.length(),"]");
			return stb.toString();
		}
		
		@Override
		String infoString() {
			StringBuilder stb = new StringBuilder(super.infoString());
			// The innercoords entry appears only when inner rings were supplied.
			if(innerCoords != null)
				stb.append(",innercoords=\"").append(getInnerCoordsAsString()).append("\"");
			return stb.toString();
		}

	}

	@InternalUseOnly
	public static class GeoJSONGroup {
		/**
		 * Members are kept by reference in insertion order, and adding the same object twice lists
		 * it twice.
		 */
		private ArrayList<GeoJSONObject> objectsInGroup = new ArrayList<GeoJSONObject>();
		private String name;
		private String type;

		GeoJSONGroup(String name, String type) {
			this.name = name;
			this.type = type;
		}

		boolean add(GeoJSONObject groupObject) {
			return objectsInGroup.add(groupObject);
		}

		boolean remove(GeoJSONObject groupObject) {
			return objectsInGroup.remove(groupObject);
		}

		@Override
		public String toString() {
			StringBuilder stb = new StringBuilder("GroupName=" + name + ",GroupType="
					+ type + ",Objects=[");

			for (int i = 0; i < objectsInGroup.size(); i++) {
				stb.append(objectsInGroup.get(i).toString() + ",");
			}
			// Replaces the trailing comma after the last member with the closing bracket.
			stb.replace(stb.length() - 1, stb.length(), "]");

			return stb.toString();
		}
		
		public Table toTable() {
			Table groupInnerTable = new Table();
			groupInnerTable.setFlags( groupInnerTable.getFlagsInt() |
					1 | 0x40 );
			for (GeoJSONObject groupObject : objectsInGroup) {
				String oldObjKey = groupObject.getClass().getSimpleName();
				// key is like 'GeoJSONPoint' -- change to the last char of the name
				// e.g. point12 -> 2
				Table objTbl = (Table) groupObject.toTable().get(oldObjKey);
				String objName = groupObject.getName();
				// The name must be non-empty, or charAt(-1) throws; members whose names end in the
				// same character all target one key through addIfNotPresent.
				char newObjKey = objName.charAt(objName.length()-1); 
				// GeometryCollection members keep their own 'type' entry
				if(type.contains("GeometryCollection")) {
					// The added type entry holds the member's class simple name, such as
					// GeoJSONPoint.
					objTbl.addIfNotPresent("type", oldObjKey);
				}
				groupInnerTable.addIfNotPresent("" + newObjKey, objTbl);
			}
			Table groupTable = new Table();
			groupTable.setFlags( groupTable.getFlagsInt() |
					1 | 0x40 );
			// The result nests all members under the group's type string, so a group of type T
			// renders as T={...}.
			groupTable.addIfNotPresent(type, groupInnerTable);
			
			return groupTable;
		}

	}

}
