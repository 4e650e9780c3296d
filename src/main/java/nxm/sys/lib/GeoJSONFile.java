/*
 * Parses the whole file as JSON when it opens and turns each geometry into a point, line or
 * polygon object of GeoJSONObjects. add unwraps collections and features down to geometries with
 * their properties. addGeometry names each geometry by its type and the running count, and
 * recurses into Multi types and collections, passing a group so the members stay together. flat
 * and dim turn nested coordinate lists into one array of numbers and the count of numbers per
 * position.
 */
package nxm.sys.lib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nxm.sys.inc.MapKBT;

/**
 * A GeoJSON file (RFC 7946), whose geometries are read into {@link GeoJSONObjects} when it is
 * opened. The file holds a FeatureCollection, a Feature or a geometry. Each Point, LineString
 * and Polygon becomes one object with the properties of its feature (keys as in the file),
 * named by its type and its number in the file, as Polygon1 or LineString2. A Polygon's first
 * ring is its outer boundary and the others are its inner ones. The members of a MultiPoint,
 * MultiLineString, MultiPolygon or GeometryCollection become objects of one group.
 */
public class GeoJSONFile extends TextFile {
  private GeoJSONObjects objects;
  /**
   * Running number shared by every geometry of the file, groups included, which keeps names
   * unique.
   */
  private int count;

  /** @param fn the file name */
  public GeoJSONFile(FileName fn) {
    super(fn);
  }

  /**
   * Opens the file and reads its geometries.
   * @return true if it is open
   */
  @Override
  public boolean open() {
    super.open();
    objects = new GeoJSONObjects();
    // The whole text is read as one JSON object; nested objects arrive as maps and arrays as
    // lists.
    add(JsonUtilities.fromJSON(LinkedHashMap.class, readAll()));
    return isOpen;
  }

  /** @return the geometries read at open */
  public GeoJSONObjects getGeoJSONObjects() {
    return objects;
  }

  /** Adds the geometries of a FeatureCollection, a Feature or a geometry. */
  private void add(Map<?,?> obj) {
    String type = String.valueOf(obj.get("type"));
    if (type.equals("FeatureCollection")) {
      // Features are added in file order, so numbering follows the file.
      for (Object f : (List<?>)obj.get("features")) add((Map<?,?>)f);
    }
    else if (type.equals("Feature")) {
      Map<?,?> props = (Map<?,?>)obj.get("properties");
      Map<?,?> geom = (Map<?,?>)obj.get("geometry");
      // A feature with a null geometry is skipped; missing properties become an empty map.
      if (geom != null) addGeometry(geom, (props != null) ? props : MapKBT.newMap(), null);
    }
    else {
      // Anything else is taken as a bare geometry with no properties.
      addGeometry(obj, MapKBT.newMap(), null);
    }
  }

  /** Adds a geometry with the properties of its feature, in a group or none. */
  private void addGeometry(Map<?,?> geom, Map<?,?> props, GeoJSONObjects.GeoJSONGroup group) {
    String type = String.valueOf(geom.get("type"));
    List<?> c = (List<?>)geom.get("coordinates");
    // The count rises for groups too: a first MultiPoint of two points is group MultiPoint1 with
    // members Point2 and Point3.
    String name = type + (++count);
    switch (type) {
      case "Point":
        // A Point's coordinates are one position, wrapped in a list so flat can read it; its
        // dimension is its number of values.
        objects.addGeoJSONPoint(name, flat(List.of(c)), c.size(), props, group);
        break;
      case "LineString":
        objects.addGeoJSONLineString(name, flat(c), dim(c), props, group);
        break;
      case "Polygon":
        // The first ring is the outer boundary; each further ring becomes one array of
        // inner-boundary numbers.
        List<?> outer = (List<?>)c.get(0);
        if (c.size() == 1) {
          objects.addGeoJSONPolygon(name, flat(outer), dim(outer), props, group);
        }
        else {
          double[][] inner = new double[c.size() - 1][];
          for (int i = 1; i < c.size(); i++) inner[i - 1] = flat((List<?>)c.get(i));
          objects.addGeoJSONPolygon(name, flat(outer), inner, dim(outer), props, group);
        }
        break;
      case "MultiPoint":
      case "MultiLineString":
      case "MultiPolygon":
        GeoJSONObjects.GeoJSONGroup multi = new GeoJSONObjects.GeoJSONGroup(name, type);
        // Each member becomes a plain geometry of the single type (MultiPolygon gives Polygon)
        // with the same properties and this group.
        for (Object m : c) addGeometry(Map.of("type", type.substring(5), "coordinates", m), props, multi);
        break;
      case "GeometryCollection":
        GeoJSONObjects.GeoJSONGroup coll = new GeoJSONObjects.GeoJSONGroup(name, type);
        for (Object g : (List<?>)geom.get("geometries")) addGeometry((Map<?,?>)g, props, coll);
        break;
    }
  }

  /** @return the numbers of a list of positions, one after another */
  private static double[] flat(List<?> positions) {
    List<Double> v = new ArrayList<>();
    for (Object p : positions) {
      // Positions are put end to end: [[1,2],[3,4]] gives {1,2,3,4}, and dim gives 2.
      for (Object x : (List<?>)p) v.add(((Number)x).doubleValue());
    }
    double[] a = new double[v.size()];
    for (int i = 0; i < a.length; i++) a[i] = v.get(i);
    return a;
  }

  /** @return the numbers of each position of a list of them */
  private static int dim(List<?> positions) {
    // The first position's size is taken for all of them.
    return ((List<?>)positions.get(0)).size();
  }
}
