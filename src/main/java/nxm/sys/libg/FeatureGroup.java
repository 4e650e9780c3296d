/*
 * Keeps a named set of features in a concurrent map, with a separate set recording the order in
 * which names were added. Adding or removing a feature updates both collections. The bulk methods
 * pass one table to every feature, for its line or its attributes. The static helpers build a
 * selection list: group names first, then any ungrouped features after a separator.
 */
package nxm.sys.libg;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Table;

public class FeatureGroup {

	private Map<String, Feature> features;
	/**
	 * A name added again replaces the feature in the map but keeps its first position here.
	 */
	private Set<String> order = new LinkedHashSet<>();

	public FeatureGroup() {
		features = new ConcurrentHashMap<>();
	}

	public FeatureGroup(Feature feature) {
		this();
		features.put(feature.name, feature);
		order.add(feature.name);
	}

	public void addFeature(Feature feature) {
		features.put(feature.name, feature);
		order.add(feature.name);
	}

	public void removeFeature(Feature feature) {
		features.remove(feature.name);
		order.remove(feature.name);
	}

	public void removeFeature(String name) {
		features.remove(name);
		order.remove(name);
	}

	public void moveAllFeaturesToNewGroup(String newGroup) {
		// Each feature's setGroup moves it from this group to the new one in its plot's groups.
		features.forEach((k, v) -> v.setGroup(newGroup));
	}

	public int getSize() {
		return features.size();
	}

	public void setLine(Table tbl) {
		features.forEach((k, v) -> v.setLine(tbl));
	}

	public void setFeatureAttributes(Table tbl) {
		features.forEach((k, v) -> v.fromTable(tbl));
	}

	@InternalUseOnly // at least for now - definitely do NOT destruct the Map unless you want to clear the features
	public Map<String, Feature> getFeatures() {
		return features;
	}

	public Set<String> getKeysInsertionOrder() {
		return order;
	}

	/**
	 * If groups {A} and feature f1 has no group, the result is [A, -------, f1]. The separator is
	 * added only when some feature is ungrouped.
	 */
	public static Set<String> getGroupsPlusFeatures(KeyVector features, Set<String> featureGroups) {
		Set<String> selections = new LinkedHashSet<String>(featureGroups);
		boolean first = true;
		for (String featKey : features.getKeys()) {
			if (!((Feature) features.get(featKey)).hasGroup()) {
				if (first) {
					selections.add("-------");
					first = false;
				}
				selections.add(featKey);
			}
		}
		return selections;
	}

	/**
	 * Works like the KeyVector version, but ungrouped features follow HashMap key order, which is
	 * not fixed.
	 */
	public static Set<String> getGroupsPlusFeatures(HashMap<String, Feature> features, Set<String> featureGroups) {
		Set<String> selections = new LinkedHashSet<String>(featureGroups);
		boolean first = true;
		for (String featKey : features.keySet()) {
			if (!features.get(featKey).hasGroup()) {
				if (first) {
					selections.add("-------");
					first = false;
				}
				selections.add(featKey);
			}
		}
		return selections;
	}
}
