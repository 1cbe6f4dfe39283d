// Stand-in for the kd.bos host: deep copy of a DynamicObject (entries copied, base data shared).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class CloneUtils {
	private final boolean clearPrimaryKeyValue;

	/**
	 * This stub ignores onlyDbProperty and copies every property, while kd.bos copies only stored
	 * properties when it is true.
	 */
	public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		this.clearPrimaryKeyValue = clearPrimaryKeyValue;
	}

	public Object clone(Object dataEntity) {
		DynamicObject src = (DynamicObject) dataEntity;
		DynamicObject copy = copy(src, clearPrimaryKeyValue);
		copy.__setFromStore(src.__isFromStore() && !clearPrimaryKeyValue);
		return copy;
	}

	static DynamicObject copy(DynamicObject src, boolean clearPk) {
		DynamicObject copy = new DynamicObject(src.getDataEntityType());
		int n = src.getDataEntityType().getProperties().size();
		for (int i = 0; i < n; i++) {
			IDataEntityProperty p = src.getDataEntityType().getProperties().get(i);
			if (p instanceof DynamicCollectionProperty) {
				DynamicObjectCollection to = (DynamicObjectCollection) copy.__raw(i);
				for (DynamicObject row : (DynamicObjectCollection) src.__raw(i)) {
					to.add(copy(row, clearPk));
				}
			} else if (clearPk && "id".equalsIgnoreCase(p.getName())) {
				copy.__setRaw(i, 0L);
			} else {
				copy.__setRaw(i, src.__raw(i));
			}
			copy.__touched().add(p.getName().toLowerCase());
		}
		return copy;
	}
}
