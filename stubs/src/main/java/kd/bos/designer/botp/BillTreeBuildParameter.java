// Stand-in for the kd.bos host: what field tree to build for an entity (and which reference field types to leave out).
package kd.bos.designer.botp;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
	private final MainEntityType mainType;
	private final Set<Class<?>> forbidRefPropFieldTypes = new HashSet<>();

	public BillTreeBuildParameter(MainEntityType mainType) {
		this.mainType = mainType;
	}

	public BillTreeBuildParameter(MainEntityType mainType, HashSet<String> fields, IDataEntityProperty entryProp) {
		this.mainType = mainType;
	}

	public MainEntityType getMainType() {
		return mainType;
	}

	public Set<Class<?>> getForbidRefPropFieldTypes() {
		return forbidRefPropFieldTypes;
	}
}
