package nxm.sys.libg;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Shell;

public class FeatureGroupMap extends ConcurrentHashMap<String, FeatureGroup> {

	private static final long serialVersionUID = 2070042463608891913L;
	/**
	 * Transient and never rebuilt, since serialization is refused below. Tracks group names in the
	 * order they were first added.
	 */
	private transient Set<String> order = new LinkedHashSet<>();
	/* Error message text - used when Java Serialization is attempted on a
	 * nxm.sys.libg.FeatureGroupMap, which is not supported.
	 */
	@InternalUseOnly
	public static final String UNSERIALIZABLE_FEATUREGROUPMAP_OBJECT_MESSAGE =
			"nxm.sys.libg.FeatureGroupMap does NOT currently support Java Serialization";

	/**
	 * The given group is stored only if the feature's group name is new. Otherwise the feature
	 * joins the existing group, and featureGroup is discarded.
	 */
	public void addFeatureToGroup(Feature feature, FeatureGroup featureGroup) {

		if (!this.containsKey(feature.getGroup())) {
			this.put(feature.getGroup(), featureGroup);
			order.add(feature.getGroup());
		}

		this.get(feature.getGroup()).addFeature(feature);
	}

	void removeFeatureGroup(String groupName) {
		this.remove(groupName);
		order.remove(groupName);
	}

	@InternalUseOnly
	public void moveFeatureToGroup(String oldGroup, Feature feature) {
		// remove the feature from the old group.
		FeatureGroup fg = this.get(oldGroup);
		if (fg != null) {
			fg.removeFeature(feature);
			// a group left empty is removed with its last feature
			if (fg.getSize() == 0) {
				removeFeatureGroup(oldGroup);
			}
		}

		// find the new group and add feature
		String newGroup = feature.getGroup();
		// Either way, addFeatureToGroup puts the feature into whichever group ends up stored under
		// newGroup.
		FeatureGroup fGroup = this.contains(newGroup) ? this.get(newGroup) : new FeatureGroup(feature);
		this.addFeatureToGroup(feature, fGroup);
	}

	@InternalUseOnly
	public void moveAllFeatures(String oldGroup, String newGroup) {
		if (oldGroup.equals(newGroup)) {
			return;
		}
		if (!this.containsKey(oldGroup)) {
			Shell.warning("No group " + oldGroup + " found.");
			return;
		}

		// Each relabelled feature moves to the new group, and the emptied old group is removed.
		this.get(oldGroup).moveAllFeaturesToNewGroup(newGroup);
	}

	/** Removes every group, with its name in the insertion order. */
	@Override
	public void clear() {
		super.clear();
		order.clear();
	}

	public Set<String> getKeysInsertionOrder() {
		return order;
	}

	private void writeObject(ObjectOutputStream oos)
			throws IOException {
		// Both directions throw, so an instance can never be written or read.
		throw new UnsupportedOperationException(UNSERIALIZABLE_FEATUREGROUPMAP_OBJECT_MESSAGE);
	}

	private void readObject(ObjectInputStream ois)
			throws IOException, ClassNotFoundException {
		throw new UnsupportedOperationException(UNSERIALIZABLE_FEATUREGROUPMAP_OBJECT_MESSAGE);
	}
}
